/*
 * Hosts one top-level container fragment at a time: the login container when storage has no
 * current user, otherwise the dashboard. refreshScreen picks the container and showFragment swaps
 * it into maincontent. Back presses go first to the container, then to its child stack, and only
 * then to a press-twice-to-exit check with a two-second window. Permission results are forwarded
 * to the current container.
 */
package id.go.garledor.simas.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import id.go.garledor.simas.App;
import id.go.garledor.simas.R;
import id.go.garledor.simas.main.BaseContainerFragment;
import id.go.garledor.simas.main.MainDashboard;
import id.go.garledor.simas.main.MainLogin;
import id.go.garledor.simas.utils.General;

public class Main extends AppCompatActivity {

    /**
     * Set by showFragment. onBackPressed and onRequestPermissionsResult assume it is non-null,
     * which holds after onCreate because refreshScreen shows a container in both branches.
     */
    private BaseContainerFragment currentFragment = null;
    /**
     * True means the next unhandled back press closes the activity; on the login screen it starts
     * true, so one press exits.
     */
    boolean requestExitBackPressed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The screens are built again below, so none is restored from a saved state.
        super.onCreate(null);

        General.changeStatusBarWhite(this);
        setContentView(R.layout.activity_main);

        refreshScreen();
    }

    public void refreshScreen(boolean with_animation) {
        if (App.storage.getCurrentUser() == null) {
            showFragment(new MainLogin(), "fg_parent_login", with_animation);
            requestExitBackPressed = true;
        } else {
            showFragment(new MainDashboard(), "fg_parent_dashboard", with_animation);
            requestExitBackPressed = false;
        }
    }

    public void restart() {

        startActivity(new Intent(App.context, Flashscreen.class));
        finish();
    }

    public void refreshScreen() {
        refreshScreen(false);
    }

    private void showFragment(BaseContainerFragment fragment, String tag, boolean with_animation) {

        if (currentFragment != null) {
            // matches treats tag as a regular expression; the fixed tags used here have no special
            // characters, so it acts as equality. Showing the same screen again without animation
            // does nothing.
            if (currentFragment.getTag().matches(tag) && !with_animation) return;

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.remove(currentFragment);
            ft.commit();
        }

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.maincontent, fragment, tag);
        fragmentTransaction.commit();
        currentFragment = fragment;
    }

    @Override
    public void onBackPressed() {

        if (!currentFragment.onBackPressed() && !currentFragment.popFragment()) {

            if (requestExitBackPressed)
                super.onBackPressed();
            else {
                requestExitBackPressed = true;
                Toast.makeText(this, "Tekan sekali lagi untuk keluar", Toast.LENGTH_SHORT).show();

                // After 2000 ms the exit request lapses, so the second press must come within two
                // seconds.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        requestExitBackPressed = false;
                    }
                }, 2000);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        currentFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
