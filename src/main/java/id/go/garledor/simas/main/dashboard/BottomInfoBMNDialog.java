/*
 * Shows the details of one item, chosen by the "kode_bmn" argument, in a bottom sheet stretched to
 * the display height. onCreateView binds the loader, detail and placeholder views. It shows or
 * hides the edit button from the cached "dashboard" permission, then starts a GET to
 * "info_bmn/<code>". The request listener swaps those three views, and on success showDataBMN
 * fills the labels and expands the sheet. onCreateDialog's show listener does the sizing, and
 * onDestroy cancels the request if it is still held.
 */
package id.go.garledor.simas.main.dashboard;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import id.go.garledor.simas.App;
import id.go.garledor.simas.R;
import id.go.garledor.simas.utils.ContentJson;
import id.go.garledor.simas.utils.HttpConnection;

public class BottomInfoBMNDialog extends BottomSheetDialogFragment {
    /**
     * Kept so onDestroy can cancel the lookup started from onCreateView.
     */
    HttpConnection.Task mAuthTask;
    /**
     * Loader, detail panel and error placeholder, switched only by visibility from the request
     * callbacks.
     */
    View loadingIndikator;
    View infoBMNView;
    TextView placeHolderView;

    /**
     * Clears the background of the sheet container that wraps the inflated view, so only the
     * layout's own background is drawn. getView() is non-null here because onCreateView returned a
     * view.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View parent = (View) getView().getParent();
        parent.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bottomsheet_infobmn,container, false);

        loadingIndikator = view.findViewById(R.id.viewLoader);
        infoBMNView = view.findViewById(R.id.viewBMNINfo);
        placeHolderView = view.findViewById(R.id.viewPlaceholder);

        // The fragment must be created with an arguments Bundle or this throws. A missing key
        // gives "", so the request path becomes just "info_bmn/".
        String kodeBMN = getArguments().getString("kode_bmn", "");

        ContentJson dataDashboard = App.storage.getData("dashboard");
        // The edit button is shown only when the cached "dashboard" data grants
        // "update_status_bmn". That data must already be stored before this sheet opens.
        view.findViewById(R.id.btnUbahInformasi).setVisibility(!dataDashboard.get("permission").getBoolean("update_status_bmn") ? View.GONE : View.VISIBLE);

        // The request starts after the three view fields are assigned, because its callbacks use
        // them immediately.
        getInfoBMN(kodeBMN);

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Sizing runs when the dialog is shown.
        dialog.setOnShowListener(dialogInterface -> {
            BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
            setupFullHeight(d);
        });
        return dialog;
    }


    /**
     * Finds the Material sheet container by its design_bottom_sheet id and sets its height in
     * pixels to the display height. For example, with heightPixels 2000 the sheet becomes 2000 px
     * tall.
     */
    private void setupFullHeight(BottomSheetDialog bottomSheetDialog) {
        FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
        ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();

        int windowHeight = getWindowHeight();
        if (layoutParams != null) {
            layoutParams.height = windowHeight;
        }
        bottomSheet.setLayoutParams(layoutParams);
        bottomSheet.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Requires the fragment's context to be an Activity, since the cast fails otherwise.
     */
    private int getWindowHeight() {
        // Calculate window height for fullscreen use
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mAuthTask != null) mAuthTask.cancel(true);
    }

    /**
     * The code is appended straight to the path; for example, "A12" requests "info_bmn/A12".
     */
    private void getInfoBMN(String kode_bmn){
        mAuthTask = new HttpConnection.Task(HttpConnection.METHOD_GET, "info_bmn/" + kode_bmn ,new HttpConnection.OnTaskFinishListener() {

            @Override
            public void onStart() {
                loadingIndikator.setVisibility(View.VISIBLE);
                infoBMNView.setVisibility(View.GONE);
                placeHolderView.setVisibility(View.GONE);
            }

            @Override
            public void onFinished(String str_value, HttpConnection.Error error) {
                // A null error means success; the response body is parsed and rendered.
                if(error == null){
                    ContentJson data = new ContentJson(str_value);
                    showDataBMN(data);
                }else{
                    // For example, errorCode 404 with errorMessage "Not Found" shows "404 - Not
                    // Found".
                    placeHolderView.setText(error.errorCode + " - " + error.errorMessage);
                    placeHolderView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onComplete() {
                // onFinished has already chosen between the detail panel and the placeholder, so
                // this only hides the loader.
                loadingIndikator.setVisibility(View.GONE);
            }

            @Override
            public void onCanceled() {
            }

        });
        mAuthTask.execute();
    }

    /**
     * Copies response fields into the detail labels by key and makes the panel visible before
     * filling it.
     */
    private void showDataBMN(ContentJson data){
        infoBMNView.setVisibility(View.VISIBLE);

        TextView lbNamaBarang = infoBMNView.findViewById(R.id.lbNamaBarang);
        lbNamaBarang.setText(data.getString("nama_barang"));

        TextView lbKodeBarang = infoBMNView.findViewById(R.id.lbKodeBarang);
        lbKodeBarang.setText(data.getString("nup_str"));

        TextView lbMerk = infoBMNView.findViewById(R.id.lbMerk);
        lbMerk.setText(data.getString("merk"));

        TextView lbNomorBukti = infoBMNView.findViewById(R.id.lbNomorBukti);
        lbNomorBukti.setText(data.getString("nobukti"));

        TextView lbTglPerolehan = infoBMNView.findViewById(R.id.lbTglPerolehan);
        lbTglPerolehan.setText(data.getString("tgl_per"));

        TextView lbHargaProlehan = infoBMNView.findViewById(R.id.lbHargaProlehan);
        lbHargaProlehan.setText(data.getString("harga_pr"));

        TextView lbMasaPenggunaan = infoBMNView.findViewById(R.id.lbMasaPenggunaan);
        lbMasaPenggunaan.setText(data.getString("masa_penggunaan"));

        TextView lbRuangan = infoBMNView.findViewById(R.id.lbRuangan);
        lbRuangan.setText(data.getString("ruang"));

        TextView lbPenanggungjawab = infoBMNView.findViewById(R.id.lbPenanggungjawab);
        lbPenanggungjawab.setText(data.getString("penanggungjawab"));

        TextView lbKondisi = infoBMNView.findViewById(R.id.lbKondisi);
        lbKondisi.setText(data.getString("kondisi_str"));

        TextView lbStatus = infoBMNView.findViewById(R.id.lbStatus);
        lbStatus.setText(data.getString("bmn_status_str"));

        // The dialog's own behavior expands the sheet, even when the answer comes before the show
        // listener has run.
        ((BottomSheetDialog) getDialog()).getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
    }
}
