/*
 * Keeps process-wide state. onCreate stores the application context and builds the one Storage
 * over a SqlConnection, both in static fields. Both stay null until the platform has created the
 * application, so code that reads App.context or App.storage must run after that.
 */
package id.go.garledor.simas;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;

import id.go.garledor.simas.utils.SqlConnection;
import id.go.garledor.simas.utils.Storage;

public class App extends Application {

    @SuppressLint("StaticFieldLeak")
    public static Context context;
    public static Storage storage;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        storage = new Storage(new SqlConnection(context));
    }

    public static String getAppVersion() {
        return BuildConfig.VERSION_NAME;
    }

    public static int getAppBuild() {
        return BuildConfig.VERSION_CODE;
    }
}
