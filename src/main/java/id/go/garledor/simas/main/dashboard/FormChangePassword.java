/*
 * Change-password screen with two password fields whose Save button is enabled only while both
 * contain non-blank text. Each field has an eye button that switches it between masked and plain
 * text. After the user confirms, a PUT to "change_password" sends the new password as typed and
 * the current password as General.SHA1 output. The inputs stay disabled while the request runs.
 * Success shows the server's "info" text and pops the screen, failure leaves the form open, and
 * destroying the fragment cancels any pending request.
 */
package id.go.garledor.simas.main.dashboard;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;

import id.go.garledor.simas.R;
import id.go.garledor.simas.main.BaseContainerFragment;
import id.go.garledor.simas.main.BaseFragment;
import id.go.garledor.simas.utils.ContentJson;
import id.go.garledor.simas.utils.General;
import id.go.garledor.simas.utils.HttpConnection;
import id.go.garledor.simas.view.ButtonProgress;

public class FormChangePassword extends BaseFragment{

    View fragment;

    // UI references.
    EditText inputNewPassword, inputOldPassword;
    View btnSimpan;

    /**
     * Latest change-password request, kept so onDestroy can cancel it.
     */
    HttpConnection.Task mAuthTask;

    boolean isAppBarCollapsed = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view is built once and reused when the fragment is shown again.
        if(fragment == null) {
            fragment = inflater.inflate(R.layout.fragment_gantipassword, null);

            Toolbar toolbar = fragment.findViewById(R.id.toolbar);
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_24);
            toolbar.setNavigationOnClickListener(v -> {
                // The keyboard is hidden before popping, while the view still has a window token.
                hideKeyboard(v);
                ((BaseContainerFragment) getParentFragment()).popFragment();
            });

            General.appBarShowHideShadow(fragment.findViewById(R.id.appbarContent), false );

            inputNewPassword = fragment.findViewById(R.id.inputNewPassword);
            inputOldPassword = fragment.findViewById(R.id.inputOldPassword);
            btnSimpan = fragment.findViewById(R.id.btnSimpan);

            // Save starts disabled, and the shared textWatcher re-evaluates it after every edit in
            // either field.
            btnSimpan.setEnabled(false);
            inputNewPassword.addTextChangedListener( textWatcher );
            inputOldPassword.addTextChangedListener( textWatcher );

            // Tag 0 means masked and 1 means shown. Each tap flips the tag, the icon and the input
            // type together.
            fragment.findViewById(R.id.btnShowNewPassword).setTag(0);
            fragment.findViewById(R.id.btnShowNewPassword).setOnClickListener(v -> {
                // The tag holds an Integer, so it is compared through toString(). matches("0") is
                // true only for exactly "0".
                if(v.getTag().toString().matches("0")) {
                    v.setTag(1);
                    ((ImageView) v).setImageResource(R.drawable.ic_visibility_off_black_24dp);
                    // Plain TYPE_CLASS_TEXT shows the characters. Adding
                    // TYPE_TEXT_VARIATION_PASSWORD masks them again.
                    inputNewPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                }else{
                    v.setTag(0);
                    ((ImageView) v).setImageResource(R.drawable.ic_visibility_black_24dp);
                    inputNewPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                }
                // The cursor is put back at the end of the text after the input type changes.
                inputNewPassword.setSelection(inputNewPassword.getText().length());
            });
            fragment.findViewById(R.id.btnShowOldPassword).setTag(0);
            fragment.findViewById(R.id.btnShowOldPassword).setOnClickListener(v -> {
                if(v.getTag().toString().matches("0")) {
                    v.setTag(1);
                    ((ImageView) v).setImageResource(R.drawable.ic_visibility_off_black_24dp);
                    inputOldPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                }else{
                    v.setTag(0);
                    ((ImageView) v).setImageResource(R.drawable.ic_visibility_black_24dp);
                    inputOldPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                }
                inputOldPassword.setSelection(inputOldPassword.getText().length());
            });
            btnSimpan.setOnClickListener(v -> { //===> Change Password
                General.alertOKCancel("Password saat ini akan diganti?", getContext(), which -> {
                    if(which == DialogInterface.BUTTON_POSITIVE){
                        // get all data message
                        final ButtonProgress btn = (ButtonProgress) v;

                        // The new password goes in the body unhashed, and trimming is only used
                        // for enabling Save.
                        ContentJson data = new ContentJson().put("new_password", inputNewPassword.getText().toString());
                        try {
                            // The current password is sent as its SHA1 result. If General.SHA1
                            // throws, the raw text is sent instead together with "en" set to 1.
                            data.put("password", General.SHA1(inputOldPassword.getText().toString()) );
                        } catch (Exception e) {
                            data.put("password", inputOldPassword.getText().toString() );
                            data.put("en", 1);
                        }


                        //================= CREATE CALL API =====================
                        mAuthTask = new HttpConnection.Task(HttpConnection.METHOD_PUT, "change_password", data, new HttpConnection.OnTaskFinishListener() {

                            @Override
                            public void onStart() {
                                // Disabling both inputs during the request keeps the sent values
                                // and the visible values the same, and hides the keyboard.
                                btn.startProgress();
                                inputNewPassword.setEnabled(false);
                                inputOldPassword.setEnabled(false);
                                hideKeyboard(btn);
                            }

                            @Override
                            public void onFinished(String content, HttpConnection.Error httpError) {
                                if(httpError == null) {
                                    // A successful body is parsed for "info", which is shown
                                    // before returning to the previous screen.
                                    ContentJson json = new ContentJson(content);
                                    Toast.makeText(getContext(), json.getString("info"), Toast.LENGTH_SHORT).show();
                                    ((BaseContainerFragment) getParentFragment()).popFragment();
                                }else {
                                    // On failure the error code and message are shown together,
                                    // for example "401 - ...", and the form stays open for another
                                    // try.
                                    Toast.makeText(getActivity(), httpError.errorCode + " - " + httpError.errorMessage, Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onComplete() {
                                // The progress state is cleared and both inputs are re-enabled
                                // after both success and failure.
                                btn.stopProgress();
                                inputNewPassword.setEnabled(true);
                                inputOldPassword.setEnabled(true);
                            }

                            @Override
                            public void onCanceled() {

                            }
                        });
                        mAuthTask.execute();
                    }
                });
            });

            final AppBarLayout appBarLayout = fragment.findViewById(R.id.appbarContent);
            appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                @Override
                public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                    isAppBarCollapsed = verticalOffset != 0;
                }
            });
        }
        return fragment;
    }

    /**
     * Shared by both inputs and declared as a field, so it exists before onCreateView attaches it.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            // Both fields must be non-empty after trimming. For example, old "abc" with new "  "
            // leaves Save disabled.
            btnSimpan.setEnabled(inputNewPassword.getText().toString().trim().length() > 0
                    && inputOldPassword.getText().toString().trim().length()>0);
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A pending request is cancelled when the fragment is destroyed.
        if (mAuthTask != null) mAuthTask.cancel(true);
    }

    //==========================================================================
    //====================UTILITY===============================================
    //==========================================================================
    @Override
    public boolean refocusFragment(){
        ((AppBarLayout) fragment.findViewById(R.id.appbarContent)).setExpanded(true);
        return true;
    }

    @Override
    public boolean onBackPressed() {
        // Back while collapsed expands the app bar and is consumed. Otherwise it is passed on by
        // returning false.
        if(isAppBarCollapsed) refocusFragment();
        return isAppBarCollapsed;
    }
}
