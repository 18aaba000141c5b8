/*
 * Drives the dashboard through login against the test server. The cached dashboard shows at once
 * and is then replaced by the API's answer, and a blocked account is cleared and sent back to
 * login. The change-password form is checked for its save enabling, success, refusal and leaving
 * mid-request. Back steps through form, app bar and exit. Each check waits on the main looper
 * through AppTest's helpers.
 */
package id.go.garledor.simas.main.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.AppBarLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import id.go.garledor.simas.App;
import id.go.garledor.simas.AppTest;
import id.go.garledor.simas.R;
import id.go.garledor.simas.activity.Main;

public class DashboardTest extends AppTest {

    private static String text(Main main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void storedDashboardShowsAtOnceThenTheApiOnesWithPermissions() {
        // Logging in first stores the user so the next start opens the dashboard; an old full name
        // is then written over the cached dashboard.
        login("sari", "sari123");
        App.storage.setDataReplace("{\"username\":\"sari\",\"fullname\":\"Nama Lama\"}", "dashboard");
        Main[] started = new Main[1];
        // The API is held back during this start, so the name read inside can only come from the
        // cache.
        whileApiWaits(() -> {
            started[0] = start();
            assertEquals("Nama Lama", text(started[0], R.id.lbNamaPetugas));
        });
        Main main = started[0];

        // Once the API answers, its name replaces the cached one. The remaining checks cover the
        // refreshed fields, today's date in Indonesian, one info row, and which menu buttons this
        // account's permissions show.
        waitFor("the refresh", () -> text(main, R.id.lbNamaPetugas).equals("Sari Wulandari"));
        assertEquals("sari", text(main, R.id.lbUsernamePetugas));
        assertEquals(new SimpleDateFormat("EEEE, d MMMM yyyy", new Locale("id")).format(new Date()), text(main, R.id.lbTanggalHariIni));
        ViewGroup rows = main.findViewById(R.id.groupPetugasInfo);
        assertEquals(1, rows.getChildCount());
        assertEquals("198502022010012002", ((TextView) rows.getChildAt(0).findViewById(R.id.lbValue)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnInfoBMN).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btnInventaris).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btnPenghapusan).getVisibility());

        // Calls the swipe layout's private listener by reflection, which runs the pull-to-refresh
        // path; the cache being written again after its removal shows the pull fetched the
        // dashboard anew.
        App.storage.removeData("dashboard");
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipe_refresh);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        waitFor("the pulled refresh", () -> App.storage.getData("dashboard") != null);
    }

    @Test
    public void blockedUserIsClearedAndSentBackToTheStart() {
        // The API answers this account as blocked, so the app drops the stored user and finishes
        // Main; a fresh start then shows the login form.
        Main main = login("joko", "joko123");
        waitFor("the restart", main::isFinishing);
        assertNull(App.storage.getCurrentUser());
        assertTrue(start().findViewById(R.id.btnLogin).isShown());
    }

    private static void openChangePassword(Main main) {
        main.findViewById(R.id.btnChangePasswond).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the change-password form and types the old password and "baru123" as the new one. */
    private static void fillChangePassword(Main main, String oldPassword) {
        openChangePassword(main);
        View form = main.findViewById(R.id.inputOldPassword).getRootView();
        type(form, R.id.inputOldPassword, oldPassword);
        type(form, R.id.inputNewPassword, "baru123");
    }

    @Test
    public void changedPasswordLogsInAndTheOldOneIsRefused() {
        Main main = login("budi", "rahasia");
        openChangePassword(main);
        View form = main.findViewById(R.id.inputOldPassword).getRootView();
        // Save starts disabled and is enabled once both password fields hold text.
        assertFalse(main.findViewById(R.id.btnSimpan).isEnabled());
        type(form, R.id.inputOldPassword, "rahasia");
        type(form, R.id.inputNewPassword, "baru123");
        assertTrue(main.findViewById(R.id.btnSimpan).isEnabled());
        // The show toggle turns the new-password field into plain text input.
        main.findViewById(R.id.btnShowNewPassword).performClick();
        assertEquals(android.text.InputType.TYPE_CLASS_TEXT, ((TextView) main.findViewById(R.id.inputNewPassword)).getInputType());

        main.findViewById(R.id.btnSimpan).performClick();
        // Saving asks for confirmation first; the success toast and the form closing follow the
        // API's answer.
        confirm();
        waitFor("the info", () -> "Password berhasil diganti".equals(ShadowToast.getTextOfLatestToast()));
        waitFor("the dashboard", () -> main.findViewById(R.id.inputOldPassword) == null);

        // The cache is cleared before each login, so the result comes from the API. The new
        // password logs in, and the old one gets the 401 refusal toast.
        App.storage.clearAllCache();
        login("budi", "baru123");
        App.storage.clearAllCache();
        Main again = start();
        type(again.getWindow().getDecorView(), R.id.inputUsername, "budi");
        type(again.getWindow().getDecorView(), R.id.inputPassword, "rahasia");
        again.findViewById(R.id.btnLogin).performClick();
        waitFor("the refusal", () -> "401 - Username atau password salah".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void leavingWhileThePasswordIsChangedKeepsTheDashboard() {
        Main main = login("budi", "rahasia");
        fillChangePassword(main, "rahasia");
        // Back is pressed while the API holds its answer, so the answer lands after the form is
        // gone; the form must stay closed and the dashboard stay shown.
        answerAfter(() -> {
            main.findViewById(R.id.btnSimpan).performClick();
            confirm();
            main.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        });
        assertNull(main.findViewById(R.id.inputOldPassword));
        assertTrue(main.findViewById(R.id.lbNamaPetugas).isShown());
    }

    @Test
    public void wrongOldPasswordIsShownAndTheFormStays() {
        Main main = login("budi", "rahasia");
        fillChangePassword(main, "keliru");
        main.findViewById(R.id.btnSimpan).performClick();
        confirm();
        // A 400 answer shows as a toast, and the form stays open and editable for another try.
        waitFor("the refusal", () -> "400 - Password lama salah".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(main.findViewById(R.id.inputOldPassword).isShown());
        assertTrue(main.findViewById(R.id.inputOldPassword).isEnabled());
    }

    @Test
    public void backReturnsToTheDashboardThenExpandsThenAsksForASecondPress() {
        Main main = login("budi", "rahasia");
        openChangePassword(main);
        ViewGroup toolbar = main.findViewById(R.id.toolbar);
        // The toolbar's navigation control is its ImageButton child; clicking it closes the form
        // just as back does.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) toolbar.getChildAt(i).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(main.findViewById(R.id.inputOldPassword));

        openChangePassword(main);
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(main.findViewById(R.id.inputOldPassword));

        // With no form open, back on a collapsed app bar expands it instead of starting the exit;
        // no toast and a top of 0 show that.
        AppBarLayout appBar = main.findViewById(R.id.appbarContent);
        appBar.setExpanded(false, false);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(0, appBar.getTop());

        // The next back only warns with a toast, and a second press right after it finishes the
        // activity.
        main.onBackPressed();
        assertEquals("Tekan sekali lagi untuk keluar", ShadowToast.getTextOfLatestToast());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
