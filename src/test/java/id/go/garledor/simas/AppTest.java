package id.go.garledor.simas;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import apistub.ApiServer;
import id.go.garledor.simas.activity.Flashscreen;
import id.go.garledor.simas.activity.Main;

/** Runs the app as its host would, against the API replacement of stubs/ on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    private static ApiServer server;

    @Before
    public void startApi() throws IOException {
        if (server == null) {
            server = new ApiServer(URI.create(Const.HOST).getPort(), new File("stubs/server/simas-data.json"));
            server.start();
        }
        server.reset();
    }

    /** Runs the task while the API holds every answer back until the task is done. */
    public static void whileApiWaits(Runnable task) {
        synchronized (server) {
            task.run();
        }
    }

    /** Runs the steps while the API holds its answers back, then lets the app take every answer. */
    public static void answerAfter(Runnable steps) {
        whileApiWaits(steps);
        ThreadPoolExecutor requests = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor("the answers", () -> requests.getActiveCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; the API answers on background threads. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Starts the launcher activity and follows the splash to the activity it hands over to. */
    public static Main start() {
        Flashscreen splash = Robolectric.buildActivity(Flashscreen.class).setup().get();
        Intent[] next = new Intent[1];
        waitFor("the splash to hand over", () -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        Main main = Robolectric.buildActivity(Main.class, next[0]).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Answers the confirmation dialog that is showing with its positive button. */
    public static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view of the screen on top of the dashboard's container. */
    public static View top(Main main) {
        List<Fragment> screens = main.getSupportFragmentManager().findFragmentByTag("fg_parent_dashboard").getChildFragmentManager().getFragments();
        return screens.get(screens.size() - 1).getView();
    }

    /** The list of the screen on top, once it shows the given number of rows. */
    public static RecyclerView list(Main main, int count) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = top(main).findViewById(R.id.listContent);
        waitFor(count + " rows", () -> list.getAdapter().getItemCount() == count && list.isShown());
        return list;
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The item view at a position of a list, laid out. */
    public static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Opens a dashboard list by its button and then the item at the position of its rows. */
    public static View openItem(Main main, int button, int rows, int position) {
        main.findViewById(button).performClick();
        row(list(main, rows), position).findViewById(R.id.btnInventaris).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return top(main);
    }

    public static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** Logs in through the login form and waits for the dashboard to show the API's answer. */
    public static Main login(String username, String password) {
        Main main = start();
        type(main.getWindow().getDecorView(), R.id.inputUsername, username);
        type(main.getWindow().getDecorView(), R.id.inputPassword, password);
        main.findViewById(R.id.btnLogin).performClick();
        waitFor("the dashboard", () -> main.findViewById(R.id.lbNamaPetugas) != null
                && ((TextView) main.findViewById(R.id.lbNamaPetugas)).length() > 0);
        return main;
    }
}
