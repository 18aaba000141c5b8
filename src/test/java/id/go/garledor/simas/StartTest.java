package id.go.garledor.simas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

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

        App.storage.setCurrentUser("{\"username\":\"budi\",\"fullname\":\"Budi Santoso\",\"session_token\":\"t\"}");
        App.storage.setDataReplace("{\"username\":\"budi\",\"fullname\":\"Budi Santoso\"}", "dashboard");
        main = start();
        assertNull(main.findViewById(R.id.btnLogin));
        assertEquals("Budi Santoso", ((TextView) main.findViewById(R.id.lbNamaPetugas)).getText().toString());
    }
}
