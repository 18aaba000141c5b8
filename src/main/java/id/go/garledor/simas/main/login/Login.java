/*
 * Shows a login form whose view is inflated once and reused on later onCreateView calls. The login
 * button sends the username and a SHA-1 hex of the password to "login" through
 * HttpConnection.Task. On success it stores the returned string as the current user and asks the
 * Main activity to refresh; on error it hands the error to handleMessageError. A shared
 * TextWatcher keeps the button disabled until both fields have non-blank text. An eye icon
 * switches the password between shown and masked input, and the running request is kept in
 * mAuthTask so onDestroy can cancel it.
 */
package id.go.garledor.simas.main.login;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import id.go.garledor.simas.App;
import id.go.garledor.simas.R;
import id.go.garledor.simas.activity.Main;
import id.go.garledor.simas.main.BaseFragment;
import id.go.garledor.simas.utils.ContentJson;
import id.go.garledor.simas.utils.General;
import id.go.garledor.simas.utils.HttpConnection;
import id.go.garledor.simas.utils.ParameterHttpPost;
import id.go.garledor.simas.view.ButtonProgress;

public class Login extends BaseFragment {
    /**
     * Cached root view; the null check makes inflation and listener wiring run only on the first
     * onCreateView, and later calls return this same view.
     */
    View fragment;
    /**
     * Request in flight, set on click and reset to null in onComplete; onDestroy cancels it only
     * while it is still set.
     */
    HttpConnection.Task mAuthTask;

    private EditText inputUsername, inputPassword;
    private View btnLogin;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (fragment == null) {
            fragment = inflater.inflate(R.layout.fragment_login, null);
            // The lambda reads inputUsername and inputPassword only when clicked, which is after
            // the assignments below have run.
            fragment.findViewById(R.id.btnLogin).setOnClickListener(view -> {
                // The cast assumes the layout's btnLogin is a ButtonProgress, whose progress state
                // is toggled in onStart and onComplete.
                ButtonProgress btn = (ButtonProgress) view;
                ParameterHttpPost params = new ParameterHttpPost();
                params.val("username", inputUsername.getText().toString());
                try {
                    // SHA1 returns 40 lowercase hex characters and declares checked exceptions,
                    // which lead to the catch branch.
                    params.val("password", General.SHA1(inputPassword.getText().toString()));
                } catch (Exception ex) {
                    // hashing failed: send the plain password and flag it
                    params.val("password", inputPassword.getText().toString());
                    params.val("en", 1);
                }
                // The collected parameters become a ContentJson, which is the payload the task is
                // given.
                ContentJson info = params.toJson();

                mAuthTask =
                    new HttpConnection.Task(HttpConnection.METHOD_POST, "login", info,
                        new HttpConnection.OnTaskFinishListener() {
                            @Override
                            public void onStart() {
                                // Locks both fields while the request runs so the credentials
                                // being sent cannot be edited.
                                btn.startProgress();
                                inputUsername.setEnabled(false);
                                inputPassword.setEnabled(false);
                                hideKeyboard(btn);
                            }

                            @Override
                            public void onFinished(String result, HttpConnection.Error error) {
                                // Clearing both fields fires afterTextChanged, which disables
                                // btnLogin again until new input is typed; the cast assumes the
                                // host activity is Main.
                                if (error == null) {
                                    inputUsername.setText("");
                                    inputPassword.setText("");
                                    App.storage.setCurrentUser(result);
                                    ((Main) getActivity()).refreshScreen();
                                } else handleMessageError(error);
                            }

                            @Override
                            public void onComplete() {
                                // Undoes what onStart set and drops the task reference, so
                                // onDestroy no longer tries to cancel it.
                                btn.stopProgress();
                                inputUsername.setEnabled(true);
                                inputPassword.setEnabled(true);
                                mAuthTask = null;
                            }

                            @Override
                            public void onCanceled() {

                            }
                        });
                // mAuthTask is assigned before execute, so onDestroy can reach the request as soon
                // as it starts.
                mAuthTask.execute();
            });

            inputUsername = fragment.findViewById(R.id.inputUsername);
            inputPassword = fragment.findViewById(R.id.inputPassword);
            btnLogin = fragment.findViewById(R.id.btnLogin);
            // Both fields are empty right after inflation, so the button starts disabled and
            // textWatcher enables it.
            btnLogin.setEnabled(false);

            inputUsername.addTextChangedListener(textWatcher);
            inputPassword.addTextChangedListener(textWatcher);

            // The tag holds the visibility state, 0 for masked and 1 for shown; setting it here
            // keeps the first click's getTag() from being null.
            fragment.findViewById(R.id.btnShowPassword).setTag(0);
            fragment.findViewById(R.id.btnShowPassword).setOnClickListener(v -> {
                // The Integer tag 0 turns into the string "0", so a masked field switches to
                // shown.
                if (v.getTag().toString().matches("0")) {
                    v.setTag(1);
                    ((ImageView) v).setImageResource(R.drawable.ic_visibility_off_black_24dp);
                    inputPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                } else {
                    v.setTag(0);
                    ((ImageView) v).setImageResource(R.drawable.ic_visibility_black_24dp);
                    inputPassword.setInputType(
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                    );
                }
                // Puts the cursor after the last character, e.g. at position 8 for an 8-character
                // password, so typing continues at the end after the input type changes.
                inputPassword.setSelection(inputPassword.getText().length());
            });
        }
        return fragment;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a login still in flight when the fragment is destroyed; a finished request has
        // already set mAuthTask to null and is skipped.
        if (mAuthTask != null) mAuthTask.cancel(true);
    }

    /**
     * One watcher is shared by both fields, and only afterTextChanged does any work.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Whitespace-only input keeps the button disabled: "  " as the username fails the
            // check, while "a" and "b" pass; the password itself is sent untrimmed.
            btnLogin.setEnabled(
                inputUsername.getText().toString().trim().length() > 0 &&
                inputPassword.getText().toString().trim().length() > 0
            );
        }
    };


}
