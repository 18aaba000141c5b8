/*
 * Exercises the login form, the password toggle, a refused login and logout under Robolectric,
 * checking both the screens and the session kept in App.storage. After a confirmed logout, the
 * activity finishes and starts Flashscreen, and the stored user and cached dashboard are gone.
 * Reusing the saved user record afterwards shows that the API also rejects the old token.
 */
package id.go.garledor.simas.main.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import id.go.garledor.simas.App;
import id.go.garledor.simas.AppTest;
import id.go.garledor.simas.R;
import id.go.garledor.simas.activity.Flashscreen;
import id.go.garledor.simas.activity.Main;
import id.go.garledor.simas.utils.ContentJson;
import id.go.garledor.simas.utils.HttpConnection;

public class LoginTest extends AppTest {

    @Test
    public void loginNeedsBothFieldsTogglesThePasswordAndShowsTheDashboard() {
        Main main = start();
        // The login button stays disabled until both the username and the password hold text.
        assertFalse(main.findViewById(R.id.btnLogin).isEnabled());
        type(main.getWindow().getDecorView(), R.id.inputUsername, "budi");
        assertFalse(main.findViewById(R.id.btnLogin).isEnabled());
        type(main.getWindow().getDecorView(), R.id.inputPassword, "rahasia");
        assertTrue(main.findViewById(R.id.btnLogin).isEnabled());

        EditText password = main.findViewById(R.id.inputPassword);
        main.findViewById(R.id.btnShowPassword).performClick();
        // One toggle shows the password as plain text, and a second toggle restores the password
        // variation.
        assertEquals(InputType.TYPE_CLASS_TEXT, password.getInputType());
        main.findViewById(R.id.btnShowPassword).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());

        main.findViewById(R.id.btnLogin).performClick();
        waitFor("the dashboard", () -> main.findViewById(R.id.lbNamaPetugas) != null);
        // This is a separate wait because the dashboard view can exist before the name label is
        // filled.
        waitFor("the user's name", () -> ((TextView) main.findViewById(R.id.lbNamaPetugas)).getText().toString().equals("Budi Santoso"));
        assertNotNull(App.storage.getCurrentUser().getString("session_token"));
    }

    @Test
    public void wrongPasswordIsShownAndTheFormStays() {
        Main main = start();
        type(main.getWindow().getDecorView(), R.id.inputUsername, "budi");
        type(main.getWindow().getDecorView(), R.id.inputPassword, "salah");
        main.findViewById(R.id.btnLogin).performClick();
        // The refusal toast joins the error code and the message with " - ".
        waitFor("the refusal", () -> "401 - Username atau password salah".equals(ShadowToast.getTextOfLatestToast()));
        // A refused login stores no user and leaves both the field and the button enabled, so the
        // user can retry.
        assertNull(App.storage.getCurrentUser());
        assertTrue(main.findViewById(R.id.inputPassword).isEnabled());
        assertTrue(main.findViewById(R.id.btnLogin).isEnabled());
    }

    @Test
    public void logoutEndsTheSessionAndGoesBackToTheLoginForm() throws Exception {
        Main main = login("budi", "rahasia");
        // Keeps the user record as text, including its token, so it can be restored after logout.
        String user = App.storage.getCurrentUser().toString();
        main.findViewById(R.id.btnLogout).performClick();
        // Logout asks for confirmation before ending the session.
        confirm();
        waitFor("the restart", main::isFinishing);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Flashscreen.class.getName(), next.getComponent().getClassName());
        assertNull(App.storage.getCurrentUser());
        assertNull(App.storage.getData("dashboard"));
        assertNotNull(start().findViewById(R.id.btnLogin));

        // Puts the old record back and calls the API directly. A 401 answer shows that logout
        // ended the session on the server and not only in local storage.
        App.storage.setCurrentUser(user);
        ContentJson answer = new ContentJson(HttpConnection.excuteHTTPRequest("dashboard", new ContentJson(), HttpConnection.METHOD_GET));
        assertEquals("401", answer.getString("errorCode"));
    }
}
