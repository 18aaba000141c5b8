/*
 * Starts the app through AppTest.start and prints the first screen as text: each visible TextView
 * gives its class name and text, or its hint in parentheses when empty, and view groups are walked
 * depth first.
 */
package id.go.garledor.simas;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/** The start command (README): runs the app in Robolectric and prints what its screen shows. */
public class StartApp extends AppTest {

    @Test
    public void run() {
        print(start().getWindow().getDecorView());
    }

    private static void print(View view) {
        // A hidden group hides all its children, so the whole branch is skipped.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString() : "(" + text.getHint() + ")";
            System.out.println(view.getClass().getSimpleName() + ": " + shown);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
