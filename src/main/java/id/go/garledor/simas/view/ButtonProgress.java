package id.go.garledor.simas.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * A button that shows it is busy: while in progress it reads "Memproses..." and takes no clicks.
 */
public class ButtonProgress extends AppCompatButton {

    private CharSequence idleText;

    public ButtonProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startProgress() {
        if (idleText != null) return;
        idleText = getText();
        setText("Memproses...");
    }

    public void stopProgress() {
        if (idleText == null) return;
        setText(idleText);
        idleText = null;
    }

    @Override
    public boolean performClick() {
        return idleText == null && super.performClick();
    }
}
