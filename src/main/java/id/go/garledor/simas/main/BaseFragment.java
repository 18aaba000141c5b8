/*
 * Gives screens no-op defaults: each boolean hook answers false and onBroadcastReceiver does
 * nothing. hideKeyboard and handleMessageError are helpers that subclasses share as they are.
 */
package id.go.garledor.simas.main;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import id.go.garledor.simas.utils.HttpConnection;

/**
 * The screen every container shows. A screen overrides what it handles; the rest passes back to
 * its container.
 */
public class BaseFragment extends Fragment {

    public boolean onBackPressed() {
        return false;
    }

    public boolean refocusFragment() {
        return false;
    }

    public boolean onPopup() {
        return false;
    }

    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // A view without a window token is not attached to a window, so there is no keyboard to
        // hide and the call is skipped.
        if (view.getWindowToken() != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public void handleMessageError(HttpConnection.Error error) {
        // Joins the code and the message with " - ", so an error with code 401 shows as "401 - "
        // followed by its message.
        Toast.makeText(getContext(), error.errorCode + " - " + error.errorMessage, Toast.LENGTH_SHORT).show();
    }

    public void onBroadcastReceiver(Context context, Intent intent) {
    }
}
