/*
 * Loads an item's current record for an inventory schedule and lets the user submit an inventory
 * entry for it. onCreateView wires the send button and the spinners, then GETs
 * "info_bmn/<kode_bmn>?jadwal_id=<jadwal_id>". On success, showDataBMN fills the read-only labels
 * and the person-in-charge field, then builds each spinner from lists cached under "dashboard" and
 * preselects the entry matching the previous inventory record or the item's room. Send calls
 * postInfoBMN, which posts the selected codes to "info_bmn_inventory", shows the reply, notifies
 * the OnCallbackListener and dismisses. mAuthTask holds whichever request started last.
 */
package id.go.garledor.simas.main.dashboard;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import id.go.garledor.simas.App;
import id.go.garledor.simas.R;
import id.go.garledor.simas.main.adapter.cacheData;
import id.go.garledor.simas.utils.ContentJson;
import id.go.garledor.simas.utils.HttpConnection;
import id.go.garledor.simas.utils.ParameterHttpPost;
import id.go.garledor.simas.view.ButtonProgress;

import java.util.ArrayList;

public class BottomInventarisBMNDialog extends BottomSheetDialogFragment {
    /**
     * Shared by the GET and the POST. Starting the POST replaces the reference, so onDestroy
     * cancels only the latest request.
     */
    HttpConnection.Task mAuthTask;
    View loadingIndikator;
    View infoBMNView;
    TextView placeHolderView;

    /**
     * These spinners get adapters only in showDataBMN. Until then getSelectedItem returns null, so
     * postInfoBMN sends nothing.
     */
    Spinner spinnerRuangan;
    Spinner spinnerHasilPeriksa;
    Spinner spinnerRekomendasiTim;
    Spinner spinnerStatus;
    Spinner spinnerKondisi;
    EditText inputPenanggungjawab;

    /**
     * Optional; set through setCallbackListener and null-checked before use.
     */
    private OnCallbackListener mOnCallbackListener;

    /**
     * Invoked once after a successful post, just before the sheet dismisses.
     */
    public interface OnCallbackListener {
        void onAddNew();
    }

    /**
     * Makes the sheet's wrapping container transparent so the inflated layout's own background
     * shows.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View parent = (View) getView().getParent();
        parent.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bottomsheet_inventarisbmn,container, false);

        loadingIndikator = view.findViewById(R.id.viewLoader);
        infoBMNView = view.findViewById(R.id.viewBMNINfo);
        placeHolderView = view.findViewById(R.id.viewPlaceholder);

        // Both arguments default to "" when absent. The arguments Bundle itself must be present.
        String kode_bmn = getArguments().getString("kode_bmn", "");
        String jadwal_id = getArguments().getString("jadwal_id", "");

        // The click target is cast to ButtonProgress, so btnSendData in the layout must be that
        // type.
        view.findViewById(R.id.btnSendData).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postInfoBMN((ButtonProgress)v, kode_bmn, jadwal_id);
            }
        });

        // Looked up inside infoBMNView, so these widgets must live in that subtree of the layout.
        inputPenanggungjawab = infoBMNView.findViewById(R.id.inputPenanggungjawab);
        spinnerKondisi = infoBMNView.findViewById(R.id.spinnerKondisi);
        spinnerRuangan = infoBMNView.findViewById(R.id.spinnerRuangan);
        spinnerStatus = infoBMNView.findViewById(R.id.spinnerStatus);
        spinnerHasilPeriksa = infoBMNView.findViewById(R.id.spinnerHasilperiksa);
        spinnerRekomendasiTim = infoBMNView.findViewById(R.id.spinnerRekomendasiTim);

        getInfoBMN(kode_bmn, jadwal_id);

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(dialogInterface -> {
            BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
            setupFullHeight(d);
        });
        return dialog;
    }


    /**
     * Sets the Material sheet container to the display height in pixels and clears its background.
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
     * Needs an Activity context for the window manager cast.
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
     * For example, kode_bmn "A12" and jadwalId "7" request "info_bmn/A12?jadwal_id=7".
     */
    private void getInfoBMN(String kode_bmn, String jadwalId){
        mAuthTask = new HttpConnection.Task(HttpConnection.METHOD_GET, "info_bmn/" + kode_bmn +"?jadwal_id=" + jadwalId ,new HttpConnection.OnTaskFinishListener() {

            @Override
            public void onStart() {
                loadingIndikator.setVisibility(View.VISIBLE);
                infoBMNView.setVisibility(View.GONE);
                placeHolderView.setVisibility(View.GONE);
            }

            @Override
            public void onFinished(String str_value, HttpConnection.Error error) {
                // On success the record is rendered. On error only the placeholder text appears,
                // and the form stays hidden.
                if(error == null){
                    ContentJson data = new ContentJson(str_value);
                    showDataBMN(data, kode_bmn);
                }else{
                    placeHolderView.setText(error.errorCode + " - " + error.errorMessage);
                    placeHolderView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onComplete() {
                loadingIndikator.setVisibility(View.GONE);
            }

            @Override
            public void onCanceled() {
            }

        });
        mAuthTask.execute();
    }

    /**
     * Builds the payload from the current spinner selections and the typed person in charge, then
     * posts it. ButtonProgress shows progress for the duration of the request.
     */
    private void postInfoBMN(ButtonProgress view, String kodeBMN, String jadwalId){

        // Nothing is sent until every spinner holds a selected item. The Code of each selection
        // is what gets posted, together with the typed person in charge.
        if (spinnerRuangan.getSelectedItem() == null || spinnerKondisi.getSelectedItem() == null || spinnerStatus.getSelectedItem() == null
                || spinnerHasilPeriksa.getSelectedItem() == null || spinnerRekomendasiTim.getSelectedItem() == null) return;
        // The adapters are built from cacheData lists in showDataBMN, so each selected item is a
        // cacheData.
        cacheData cacheDialogRuangan = (cacheData) spinnerRuangan.getSelectedItem();
        ContentJson dataRuangan = cacheDialogRuangan.getData();

        cacheData cacheDialogKondisi = (cacheData) spinnerKondisi.getSelectedItem();
        ContentJson dataKondisi = cacheDialogKondisi.getData();

        cacheData cacheDialogStatus = (cacheData) spinnerStatus.getSelectedItem();
        ContentJson dataStatus = cacheDialogStatus.getData();

        cacheData cacheHasilPeriksa = (cacheData) spinnerHasilPeriksa.getSelectedItem();
        ContentJson dataHasilPeriksa = cacheHasilPeriksa.getData();

        cacheData cacheRekomendasi= (cacheData) spinnerRekomendasiTim.getSelectedItem();
        ContentJson dataRekomendasi= cacheRekomendasi.getData();

        // For example, the payload holds kode_bmn "A12", jadwal_id "7", the chosen room name, the
        // codes for kondisi and status, and the selected strings for hasil_pemeriksaan and
        // rekomendasi_tim.
        ContentJson postData = new ParameterHttpPost()
                .val("kode_bmn", kodeBMN)
                .val("jadwal_id", jadwalId)
                .val("ruangan", dataRuangan.getString("Code"))
                .val("kondisi", dataKondisi.getString("Code"))
                .val("status", dataStatus.getString("Code"))
                .val("hasil_pemeriksaan", dataHasilPeriksa.getString("Code"))
                .val("rekomendasi_tim", dataRekomendasi.getString("Code"))
                .val("penanggungjawab", inputPenanggungjawab.getText().toString())
                .toJson();

        // Reassigning mAuthTask lets onDestroy cancel the post instead of the finished lookup.
        mAuthTask = new HttpConnection.Task(HttpConnection.METHOD_POST, "info_bmn_inventory",postData, new HttpConnection.OnTaskFinishListener() {
            @Override
            public void onStart() {
                view.startProgress();
            }

            @Override
            public void onFinished(String str_value, HttpConnection.Error error) {
                if(error == null){
                    ContentJson data = new ContentJson(str_value);

                    // The reply's "info" text is shown before the listener runs and the sheet
                    // closes.
                    Toast.makeText(getActivity(), data.getString("info"), Toast.LENGTH_SHORT).show();

                    // The listener is told before dismiss, while the fragment is still attached.
                    if (mOnCallbackListener != null)
                        mOnCallbackListener.onAddNew();

                    dismiss();
                }else{
                    // On failure the sheet stays open with the selections intact, so the user can
                    // send again.
                    Toast.makeText(getActivity(), error.errorCode + " - " + error.errorMessage, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onComplete() {
                // Stops the button's progress started in onStart.
                view.stopProgress();
            }

            @Override
            public void onCanceled() {
            }

        });
        mAuthTask.execute();
    }

    /**
     * kodeBmn is not read here; only the response data and the cached "dashboard" lists drive the
     * form.
     */
    private void showDataBMN(ContentJson data, String kodeBmn){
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

        // Filled before the room spinner's listener is attached. That listener's first report
        // checks this field to decide whether to keep the value.
        inputPenanggungjawab.setText(data.getString("penanggungjawab"));

        // The dialog's own behavior expands the sheet, even when the response comes before the show
        // listener has run.
        ((BottomSheetDialog) getDialog()).getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);

        // is_inventarisasi also gates every read of the "inventaris" object in the loops below, so
        // that object is read only when the flag is true.
        if(data.getBoolean("is_inventarisasi")){
            infoBMNView.findViewById(R.id.lbInfoDouble).setVisibility(View.VISIBLE);
        }else{
            infoBMNView.findViewById(R.id.lbInfoDouble).setVisibility(View.GONE);
        }

        // Each list below is optional. A missing key leaves that spinner without an adapter, which
        // blocks sending.
        ContentJson dataDashboard = App.storage.getData("dashboard");

        if(dataDashboard.has("list_kondisi")){
            ArrayList<cacheData> cacheDatas = new ArrayList<>();

            // Matching is case-insensitive and ignores surrounding spaces, and a later match
            // overrides an earlier one. For example, codes [B, RR, RB] with inventaris kondisi "
            // rr " select index 1.
            int selected_index = 0;
            for(ContentJson item : dataDashboard.getList("list_kondisi")){
                // "Str" is what the adapter displays; "Code" is what postInfoBMN sends.
                cacheDatas.add(new cacheData()
                        .setData(new ContentJson()
                                .put("Code", item.getString("code"))
                                .put("Str", item.getString("value")))
                );

                if(data.getBoolean("is_inventarisasi") && data.get("inventaris").getString("kondisi").toUpperCase().trim().equals(item.getString("code").toUpperCase().trim())){
                    selected_index = cacheDatas.size()-1;
                }
            }

            spinnerAdapter adapter = new spinnerAdapter(getContext(), R.layout.spinner_textview, cacheDatas);
            adapter.setDropDownViewResource(R.layout.spinner_textview_dropdown);
            spinnerKondisi.setAdapter(adapter);

            // Index 0 is skipped because a freshly set adapter already starts at position 0.
            if(selected_index > 0){
                spinnerKondisi.setSelection(selected_index);
            }
        }

        if(dataDashboard.has("list_ruangan")){
            ArrayList<cacheData> cacheDatas = new ArrayList<>();

            int selected_index = 0;
            // A room uses its name as both Code and Str and carries its own person in charge for
            // the listener below.
            for(ContentJson item : dataDashboard.getList("list_ruangan")){
                cacheDatas.add(new cacheData()
                        .setData(new ContentJson()
                                .put("Code", item.getString("ruang"))
                                .put("Str", item.getString("ruang"))
                                .put("Penanggungjawab", item.getString("penanggungjawab"))
                        )
                );
                // The room is matched against the item's current "ruang" from the response, not
                // against the inventaris record.
                if(item.getString("ruang").toUpperCase().trim().equals(data.getString("ruang").toUpperCase().trim())){
                    selected_index = cacheDatas.size()-1;
                }
            }

            spinnerAdapter adapter = new spinnerAdapter(getContext(), R.layout.spinner_textview, cacheDatas);
            adapter.setDropDownViewResource(R.layout.spinner_textview_dropdown);
            spinnerRuangan.setAdapter(adapter);

            if(selected_index > 0){
                spinnerRuangan.setSelection(selected_index);
            }

            // Picking a room overwrites the person-in-charge field with that room's stored
            // penanggungjawab. The spinner also reports its initial selection after layout; that
            // first report keeps a person in charge set from the response above.
            spinnerRuangan.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                // True only until the first callback. For example, if the response filled "Budi"
                // into the field, the first report keeps it; any later pick overwrites it with
                // that room's Penanggungjawab.
                boolean initial = true;

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (initial) {
                        initial = false;
                        // If the field is empty on the first report, control falls through and
                        // fills it from the preselected room.
                        if (inputPenanggungjawab.length() > 0) return;
                    }

                    // Reads the spinner's current item, which is the same as the item at position.
                    cacheData cacheDialogRuangan = (cacheData) spinnerRuangan.getSelectedItem();
                    ContentJson dataRuangan = cacheDialogRuangan.getData();

                    inputPenanggungjawab.setText(dataRuangan.getString("Penanggungjawab"));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }

        // Same build-and-preselect steps as kondisi, matched against inventaris "status".
        if(dataDashboard.has("list_status")){
            ArrayList<cacheData> cacheDatas = new ArrayList<>();

            int selected_index = 0;
            for(ContentJson item : dataDashboard.getList("list_status")){
                cacheDatas.add(new cacheData()
                        .setData(new ContentJson()
                                .put("Code", item.getString("code"))
                                .put("Str", item.getString("value")))
                );

                if(data.getBoolean("is_inventarisasi")  && data.get("inventaris").getString("status").toUpperCase().trim().equals(item.getString("code").toUpperCase().trim())){
                    selected_index = cacheDatas.size()-1;
                }
            }

            spinnerAdapter adapter = new spinnerAdapter(getContext(), R.layout.spinner_textview, cacheDatas);
            adapter.setDropDownViewResource(R.layout.spinner_textview_dropdown);
            spinnerStatus.setAdapter(adapter);

            if(selected_index > 0){
                spinnerStatus.setSelection(selected_index);
            }
        }

        // Plain string entries, so Code and Str are identical and the string itself is posted.
        if(dataDashboard.has("list_hasil_pemeriksaan")){
            ArrayList<cacheData> cacheDatas = new ArrayList<>();

            int selected_index = 0;
            for(String item : dataDashboard.getListString("list_hasil_pemeriksaan")){
                cacheDatas.add(new cacheData()
                        .setData(new ContentJson()
                                .put("Code", item)
                                .put("Str", item))
                );

                // Compared case-insensitively and trimmed against inventaris "hasil_pemeriksaan".
                if(data.getBoolean("is_inventarisasi") && data.get("inventaris").getString("hasil_pemeriksaan").toUpperCase().trim().equals(item.toUpperCase().trim())){
                    selected_index = cacheDatas.size()-1;
                }
            }

            spinnerAdapter adapter = new spinnerAdapter(getContext(), R.layout.spinner_textview, cacheDatas);
            adapter.setDropDownViewResource(R.layout.spinner_textview_dropdown);
            spinnerHasilPeriksa.setAdapter(adapter);

            if(selected_index > 0){
                spinnerHasilPeriksa.setSelection(selected_index);
            }
        }

        // Same as hasil pemeriksaan, matched against inventaris "rekomendasi_tim".
        if(dataDashboard.has("list_rekomendasi_tim")){
            ArrayList<cacheData> cacheDatas = new ArrayList<>();

            int selected_index = 0;
            for(String item : dataDashboard.getListString("list_rekomendasi_tim")){
                cacheDatas.add(new cacheData()
                        .setData(new ContentJson()
                                .put("Code", item)
                                .put("Str", item))
                );
                if(data.getBoolean("is_inventarisasi") && data.get("inventaris").getString("rekomendasi_tim").toUpperCase().trim().equals(item.toUpperCase().trim())){
                    selected_index = cacheDatas.size()-1;
                }
            }

            spinnerAdapter adapter = new spinnerAdapter(getContext(), R.layout.spinner_textview, cacheDatas);
            adapter.setDropDownViewResource(R.layout.spinner_textview_dropdown);
            spinnerRekomendasiTim.setAdapter(adapter);

            if(selected_index > 0){
                spinnerRekomendasiTim.setSelection(selected_index);
            }
        }

    }

    /**
     * Renders each cacheData by its "Str" value for both the closed spinner and its dropdown. Each
     * row is a freshly inflated view.
     */
    public class spinnerAdapter extends ArrayAdapter{

        /**
         * Replaced by the constructor's list, the same list passed to ArrayAdapter, so getCount
         * and items.get index the same entries.
         */
        ArrayList<cacheData> items = new ArrayList<>();

        public spinnerAdapter(@NonNull Context context, int resource, @NonNull ArrayList<cacheData> objects) {
            super(context, resource, objects);

            this.items = objects;
        }

        @Override
        public int getCount() {
            return super.getCount();
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Both row layouts must contain a TextView with id textView.
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.spinner_textview_dropdown, null);
            TextView text = view.findViewById(R.id.textView);
            text.setText(items.get(position).getData().getString("Str"));
            return view;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.spinner_textview, null);
            TextView text = view.findViewById(R.id.textView);
            text.setText(items.get(position).getData().getString("Str"));
            return view;
        }
    }


    /**
     * Set this before a post succeeds to be notified; passing null turns notification off.
     */
    public void setCallbackListener(OnCallbackListener listener) {
        mOnCallbackListener = listener;
    }

}
