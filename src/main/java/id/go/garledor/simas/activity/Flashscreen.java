/*
 * Splash screen that shows the app version, then slides and fades the logo in over one second.
 * When the animation ends, delayScreen waits about welcomeScreenDisplay milliseconds on a
 * background thread. It then posts back to the main thread through a Handler to open Main and
 * finish itself. onDestroy clears nextPage, so a splash closed early does not open Main.
 */
package id.go.garledor.simas.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import id.go.garledor.simas.App;
import id.go.garledor.simas.R;
import id.go.garledor.simas.utils.General;

public class Flashscreen extends AppCompatActivity {

    /**
     * Wait in milliseconds, counted in 100 ms steps, so 1000 gives ten sleeps.
     */
    int welcomeScreenDisplay = 1000;
    private Thread welcomeThread;
    private boolean nextPage = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        General.changeStatusBar(this, Color.BLACK);
        setContentView(R.layout.activity_splashscreen);
        ((TextView)findViewById(R.id.lbVersion)).setText(General.fromHtml("<b>Simas App v." + App.getAppVersion() + "</b> - Build " + App.getAppBuild()));
        findViewById(R.id.simasLogo).setTranslationY(-General.dpToPx(64));
        findViewById(R.id.simasLogo).setAlpha(.1f);
        findViewById(R.id.simasLogo).animate()
                .alpha(1)
                .translationY(0)
                .setDuration(1000)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        delayScreen();
                    }
                });

    }

    private void delayScreen() {

        // Created on the UI thread, where the animation end action runs, so posted work runs there
        // too.
        final Handler handler = new Handler();

        welcomeThread = new Thread() {

            @Override
            public void run() {
                try {
                    super.run();
                    int wait = 0;
                    while (wait < welcomeScreenDisplay) {
                        sleep(100);
                        wait += 100;
                    }
                } catch (Exception e) {
                    System.out.println("EXc=" + e);
                } finally {
                    // Runs even when the sleep throws; nextPage is false once the activity is
                    // destroyed, so no navigation is posted.
                    if (nextPage)
                        handler.post(() -> {
                            Intent i = new Intent(App.context, Main.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(i);
                            finish();
                        });

                }
            }
        };
        welcomeThread.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        nextPage = false;
    }
}
