/*
 * Bottom sheet for entering a BMN code or choosing QR scanning; either action passes a string to
 * the parent fragment's OnBottoSearchSuccessCallback, hides the keyboard and dismisses. onCreate
 * takes the callback from the parent, and the text watcher enables search only when the trimmed
 * input is not empty.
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

import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import id.go.garledor.simas.R;

import java.util.concurrent.CancellationException;

public class BottomSearchDialog extends BottomSheetDialogFragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // A parent of the wrong type raises CancellationException; a null parent casts without
            // error and leaves callback null.
            callback = (OnBottoSearchSuccessCallback) getParentFragment();
        } catch (ClassCastException e) {
            throw new CancellationException("Calling fragment must implement Callback interface");
        }
    }

    private OnBottoSearchSuccessCallback callback;
    View btnSearch;
    EditText inputBMN;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {


        final ViewGroup view = (ViewGroup) inflater.inflate(R.layout.bottom_sheet_search, container, false);

        view.findViewById(R.id.btnQrCode).setOnClickListener(v -> {
            hideKeyboard(v);
            // Sends the fixed string "_barcode" in place of a typed code.
            callback.onSucess("_barcode");
            dismiss();
        });



        inputBMN = view.findViewById(R.id.inputBMN);
        btnSearch = view.findViewById(R.id.btnSearch);

        // Stays disabled until the text watcher sees non-blank input.
        btnSearch.setEnabled(false);
        btnSearch.setOnClickListener(v -> {
            hideKeyboard(v);
            // Sends the text trimmed, as the enable check reads it.
            callback.onSucess(inputBMN.getText().toString().trim());

            dismiss();
        });


        inputBMN.addTextChangedListener(textWatcher);


        return view;
    }




    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Without a window token, such as after detaching, nothing is hidden.
        if (view.getWindowToken() != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }



    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Input of only spaces trims to length 0, so the button stays disabled.
            btnSearch.setEnabled(inputBMN.getText().toString().trim().length() >0 );
        }
    };



  public interface OnBottoSearchSuccessCallback{
        void onSucess(String kode_bmn);
    }


}
