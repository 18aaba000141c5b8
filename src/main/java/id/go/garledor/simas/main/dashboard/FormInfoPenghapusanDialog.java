/*
 * Full-screen dialog that collects one "keterangan" text and POSTs it to "group_penghapusan". Save
 * is enabled only while the trimmed text is non-empty. On success it shows the server's "info"
 * text, calls the optional OnCallbackListener.onAddNew and dismisses itself. On failure it stays
 * open and shows the error. Any pending request is cancelled in onDestroy.
 */
package id.go.garledor.simas.main.dashboard;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import id.go.garledor.simas.R;
import id.go.garledor.simas.utils.ContentJson;
import id.go.garledor.simas.utils.HttpConnection;
import id.go.garledor.simas.utils.ParameterHttpPost;
import id.go.garledor.simas.view.ButtonProgress;

public class FormInfoPenghapusanDialog extends DialogFragment {

    View btnSimpan;
    EditText inputKeterangan;
    /**
     * Optional listener set through setCallbackListener and called only after a successful POST.
     */
    OnCallbackListener mOnCallbackListener;
    HttpConnection.Task jobAddNew;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_infopenghapusan, container);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24);
        // The back arrow hides the keyboard and closes the dialog without sending anything.
        toolbar.setNavigationOnClickListener(v -> {
            hideKeyboard( v );
            this.dismiss();
        });

        btnSimpan = view.findViewById(R.id.btnSimpan);
        inputKeterangan = view.findViewById(R.id.inputKeterangan);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The watcher is attached here because inputKeterangan and btnSimpan were assigned in
        // onCreateView, which runs first.
        inputKeterangan.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                btnSimpan.setEnabled(inputKeterangan.getText().toString().trim().length() > 0);
            }
        });
        // Save stays disabled until non-blank text is typed.
        btnSimpan.setEnabled(false);
        btnSimpan.setOnClickListener(v -> {
            // The text is sent untrimmed. Trimming only decides whether Save is enabled.
            postInfoPenghapusan( (ButtonProgress) v, inputKeterangan.getText().toString() );
            hideKeyboard(v);
        });


    }

    private void postInfoPenghapusan(final ButtonProgress btn , String keterangan){
        // The body is built with ParameterHttpPost and converted to ContentJson, and holds the
        // single "keterangan" value.
        ContentJson content = new ParameterHttpPost().val("keterangan", keterangan ).toJson();
        jobAddNew = new HttpConnection.Task(HttpConnection.METHOD_POST, "group_penghapusan", content, new HttpConnection.OnTaskFinishListener() {
            @Override
            public void onStart() {
                btn.startProgress();
            }

            @Override
            public void onFinished(String content, HttpConnection.Error httpError) {
                if(httpError == null) {
                    ContentJson json = new ContentJson(content);
                    Toast.makeText(getActivity(), json.getString("info"), Toast.LENGTH_SHORT).show();
                    // The listener runs before dismiss, so the owner can reload its list while the
                    // dialog is still attached.
                    if(mOnCallbackListener!=null) mOnCallbackListener.onAddNew();
                    dismiss();
                }else {
                    // On failure the dialog stays open with the typed text kept for a retry.
                    Toast.makeText(getActivity(), httpError.errorCode + " - " + httpError.errorMessage, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onComplete() {
                btn.stopProgress();
            }

            @Override
            public void onCanceled() {

            }
        });
        jobAddNew.execute();
    }


    //==========================================================================
    //==========================================================================
    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden only when the view is attached to a window, since otherwise there
        // is no token to pass.
        if (view.getWindowToken() != null) imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
    //==========================================================================
    //==========================================================================

    public interface OnCallbackListener  {
        /**
         * Called once for each successful submission of the dialog.
         */
        void onAddNew();
    }

    public void setCallbackListener(OnCallbackListener mOnCallbackListener) {
        this.mOnCallbackListener = mOnCallbackListener;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A pending POST is cancelled when the dialog is destroyed, so its callbacks do not run
        // afterwards.
        if (jobAddNew != null) jobAddNew.cancel(true);
    }

    @Override
    public int getTheme() {
        // The FullScreenDialog style sets the dialog's appearance.
        return R.style.FullScreenDialog;
    }
}
