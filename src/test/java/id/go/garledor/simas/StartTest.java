/*
 * Checks how the app starts. The splash shows the version and hands over to the login form when no
 * user is stored. It hands over to the dashboard, with the stored full name, once a user and a
 * cached dashboard exist. A recreated Main keeps one container holding one screen, and back then
 * finishes it.
 */
package id.go.garledor.simas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import id.go.garledor.simas.activity.Flashscreen;
import id.go.garledor.simas.activity.Main;

public class StartTest extends AppTest {

    @Test
    public void splashHandsOverToLoginFormWithoutUserAndToDashboardWithOne() {
        Flashscreen splash = Robolectric.buildActivity(Flashscreen.class).setup().get();
        assertEquals("Simas App v.1.0 - Build 10", ((TextView) splash.findViewById(R.id.lbVersion)).getText().toString());

        Main main = start();
        assertNotNull(main.findViewById(R.id.btnLogin));
        assertNull(main.findViewById(R.id.lbNamaPetugas));

        // Writes a user and a cached dashboard directly rather than logging in, so the second
        // start takes the logged-in path and shows the full name from the cache.
        App.storage.setCurrentUser("{\"username\":\"budi\",\"fullname\":\"Budi Santoso\",\"session_token\":\"t\"}");
        App.storage.setDataReplace("{\"username\":\"budi\",\"fullname\":\"Budi Santoso\"}", "dashboard");
        main = start();
        assertNull(main.findViewById(R.id.btnLogin));
        assertEquals("Budi Santoso", ((TextView) main.findViewById(R.id.lbNamaPetugas)).getText().toString());
    }

    @Test
    public void recreatedActivityKeepsOneScreen() {
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        // Recreation restores fragments from saved state; one container with exactly one child
        // shows that neither was added a second time.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        List<Fragment> screens = controller.get().getSupportFragmentManager().getFragments();
        assertEquals(1, screens.size());
        assertEquals(1, screens.get(0).getChildFragmentManager().getFragments().size());
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
    }
}
