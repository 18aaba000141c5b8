/*
 * Shows one BMN item in a full-height bottom sheet and posts a chosen room, condition, status and
 * responsible person for it. onCreateView reads kode_bmn and request_id from the arguments, binds
 * the views and starts a GET in getInfoBMN. That result goes to showDataBMN, which fills the
 * labels and builds the three spinners from the "dashboard" entry in App.storage. The send button
 * calls postInfoBMN, which posts each spinner's selected "Code"; on success it notifies the
 * callback and dismisses. mAuthTask holds whichever request started last, so onDestroy can cancel
 * it.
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

public class BottomPenghapusanBMNDialog extends BottomSheetDialogFragment {


    TextView placeHolderView;
    /**
     * loadingIndikator shows while the GET runs, infoBMNView stays hidden until showDataBMN makes
     * it visible, and placeHolderView carries the error text instead.
     */
    View loadingIndikator,infoBMNView;
    /**
     * Each request overwrites this field, so onDestroy cancels only the most recently started one,
     * either the GET or the POST.
     */
    HttpConnection.Task mAuthTask;


    EditText  inputPenanggungjawab;
    Spinner spinnerRuangan,spinnerKondisi,spinnerStatus;

    /**
     * Optional; when it is null, a successful post still shows its toast and dismisses the sheet.
     */
    private OnCallbackListener mOnCallbackListener;
    public  void setCallbackListener(OnCallbackListener callbackListener){
        this.mOnCallbackListener = callbackListener;
    }
    /**
     * Called only after a post finishes without error, just before the sheet dismisses itself.
     */
    public interface  OnCallbackListener{
        void onAddNew();
    }

    private String is_request_penghapusan;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.bottomsheet_penghapusanbmn, container, false);

        loadingIndikator = view.findViewById(R.id.viewLoader);
        infoBMNView = view.findViewById(R.id.viewBMNINfo);
        placeHolderView = view.findViewById(R.id.viewPlaceholder);

        // getArguments() must not be null, so the fragment has to be created with a Bundle; a
        // missing key becomes an empty string and goes into the URL and the form unchanged.
        final String kode_bmn = getArguments().getString("kode_bmn","");
        final String request_id = getArguments().getString("request_id","");


        view.findViewById(R.id.btnSendData).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clicked view is cast, so btnSendData in the layout must be a ButtonProgress.
                postInfoBMN((ButtonProgress) v,kode_bmn,request_id);
            }
        });


        // These are looked up inside infoBMNView, which is part of the inflated layout even while
        // it is GONE.
        inputPenanggungjawab = infoBMNView.findViewById(R.id.inputPenanggungjawab);
        spinnerKondisi = infoBMNView.findViewById(R.id.spinnerKondisi);
        spinnerRuangan = infoBMNView.findViewById(R.id.spinnerRuangan);
        spinnerStatus = infoBMNView.findViewById(R.id.spinnerStatus);


        // The GET's callbacks touch the views bound above, so those lookups must run before this
        // call.
        getInfoBMN(kode_bmn,request_id);

        return view;
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getView() is non-null here because onCreateView returned a view; clearing the
        // container's background lets the layout's own background show.
        View parent = (View) getView().getParent();
        parent.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The sheet's container only exists once the dialog is shown, so its height is set from
        // the show listener.
        dialog.setOnShowListener(dialogInterface -> setupFullHeight((BottomSheetDialog)dialogInterface));
        return dialog;
    }

    private void setupFullHeight(BottomSheetDialog bottomSheetDialog) {
        // design_bottom_sheet is the Material library's id for the sheet container inside a
        // BottomSheetDialog.
        FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
        ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();

        int windowHeight = getWindowHeight();
        if (layoutParams != null) {
            // With a display 2340 pixels tall, the sheet's height becomes 2340, so it fills the
            // screen when expanded.
            layoutParams.height = windowHeight;
        }
        bottomSheet.setLayoutParams(layoutParams);
        bottomSheet.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * getContext() is cast to Activity, so the fragment must be attached to an Activity when the
     * dialog is shown.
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



    private void getInfoBMN(final String kode_bmn, final String request_id) {
    // With kode_bmn "123" and request_id "7", the path is info_bmn/123?request_penghapusan_id=7;
    // the query parameter is sent even when request_id is empty.
    mAuthTask = new HttpConnection.Task(HttpConnection.METHOD_GET, "info_bmn/"+kode_bmn+"?request_penghapusan_id="+request_id, new HttpConnection.OnTaskFinishListener() {
        @Override
        public void onStart() {
            // Hides the content and the error text so that only the loader is visible while the
            // request runs.
            loadingIndikator.setVisibility(View.VISIBLE);
            infoBMNView.setVisibility(View.GONE);
            placeHolderView.setVisibility(View.GONE);
        }

        @Override
        public void onFinished(String result, HttpConnection.Error error) {
            if (error == null) {

                final ContentJson json = new ContentJson(result);
                showDataBMN(json,kode_bmn);

            } else {
                // On error only the "code - message" text is shown and the item view stays hidden.
                placeHolderView.setText(error.errorCode+" - "+error.errorMessage);
                placeHolderView.setVisibility(View.VISIBLE);
            }

        }

        @Override
        public void onCanceled() {

        }

        @Override
        public void onComplete() {
            // Neither result branch changes the loader, so it is hidden here.
            loadingIndikator.setVisibility(View.GONE);
        }

    });
        mAuthTask.execute();
    }

    private void postInfoBMN(ButtonProgress buttonProgress,String kode_bmn,String request_id) {


        // The spinners get adapters in showDataBMN. Until each holds a selection nothing is sent.
        if (spinnerRuangan.getSelectedItem() == null || spinnerKondisi.getSelectedItem() == null || spinnerStatus.getSelectedItem() == null) return;
        // The cast holds because every adapter built in showDataBMN contains only cacheData items.
        final cacheData selectedRuangan = (cacheData) spinnerRuangan.getSelectedItem();
        final ContentJson ruangan = selectedRuangan.getData();

        final cacheData selectedKondisi = (cacheData) spinnerKondisi.getSelectedItem();
        final ContentJson kondisi = selectedKondisi.getData();

        final cacheData selectedStatus = (cacheData) spinnerStatus.getSelectedItem();
        final ContentJson status = selectedStatus.getData();


        ParameterHttpPost form = new ParameterHttpPost();
        form.val("kode_bmn",kode_bmn);
        form.val("request_id",request_id);
        // Each item stores the value to send under "Code": the room name itself for rooms, the
        // list's "code" for condition and status.
        form.val("ruangan",ruangan.getString("Code"));
        form.val("kondisi",kondisi.getString("Code"));
        form.val("status",status.getString("Code"));
        // Sent as typed and possibly empty; it may have been filled from the response or from the
        // selected room.
        form.val("penanggungjawab",inputPenanggungjawab.getText().toString());


        // Posts the form as JSON; the button shows progress from onStart until onComplete.
        mAuthTask = new HttpConnection.Task(HttpConnection.METHOD_POST,"info_bmn_penghapusan", form.toJson(), new HttpConnection.OnTaskFinishListener() {
            @Override
            public void onStart() {
                buttonProgress.startProgress();
            }

            @Override
            public void onFinished(String result, HttpConnection.Error error) {
                if (error == null) {

                    final ContentJson json = new ContentJson(result);
                    // The toast shows the "info" text from the server's response.
                    Toast.makeText(getActivity(), json.getString("info"), Toast.LENGTH_SHORT).show();


                    if(mOnCallbackListener !=null){
                        mOnCallbackListener.onAddNew();
                    }

                    dismiss();

                } else {
                    Toast.makeText(getActivity(), error.errorCode + " - " + error.errorMessage, Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onComplete() {
                buttonProgress.stopProgress();
            }

            @Override
            public void onCanceled() {

            }

        });
        mAuthTask.execute();
    }



    /**
     * Fills the read-only labels, then builds each spinner from a cached list, selecting the entry
     * that matches the response.
     */
    private void showDataBMN(ContentJson json,String kode_bmn) {
        infoBMNView.setVisibility(View.VISIBLE);

        ((TextView) infoBMNView.findViewById(R.id.lbNamaBarang)).setText(json.getString("nama_barang"));
        ((TextView) infoBMNView.findViewById(R.id.lbKodeBarang)).setText(json.getString("nup_str"));
        ((TextView) infoBMNView.findViewById(R.id.lbMerk)).setText(json.getString("merk"));
        ((TextView) infoBMNView.findViewById(R.id.lbNomorBukti)).setText(json.getString("nobukti"));
        ((TextView) infoBMNView.findViewById(R.id.lbTglPerolehan)).setText(json.getString("tgl_per"));
        ((TextView) infoBMNView.findViewById(R.id.lbHargaProlehan)).setText(json.getString("harga_pr"));
        ((TextView) infoBMNView.findViewById(R.id.lbMasaPenggunaan)).setText(json.getString("masa_penggunaan"));

        // Prefilled from the response; the room listener below keeps this text on its first call
        // when it is not empty.
        inputPenanggungjawab.setText(json.getString("penanggungjawab"));

        // Expands the sheet once data is shown, through the dialog's own behavior.
        ((BottomSheetDialog) getDialog()).getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);


        // lbInfoDouble is shown only when the response marks the item as already having a deletion
        // request.
        if(json.getBoolean("is_request_penghapusan")){
            infoBMNView.findViewById(R.id.lbInfoDouble).setVisibility(View.VISIBLE);
        }else{
            infoBMNView.findViewById(R.id.lbInfoDouble).setVisibility(View.GONE);
        }

        // A spinner gets an adapter only if its list key exists here; if one is missing, that
        // spinner stays empty and postInfoBMN sends nothing.
        ContentJson cache = App.storage.getData("dashboard");

        if(cache.has("list_kondisi")){
            ArrayList<cacheData> items = new ArrayList<>();


            // Stays 0 if nothing matches, and the last matching entry wins: with codes B, RR, RB
            // and a saved kondisi " rr", the uppercased trimmed values match at index 1, so
            // position becomes 1.
            int  position = 0;
            for(ContentJson item:cache.getList("list_kondisi")){

                items.add(new cacheData()
                        .setData(new ContentJson()
                                .put("Code",item.getString("code"))
                                .put("Str",item.getString("value"))
                        )
                );
                // A saved condition is looked up only for an existing request; matches() treats
                // the item's uppercased code as a regular expression.
                if(json.getBoolean("is_request_penghapusan")){
                    if(json.get("penghapusan").getString("kondisi").toUpperCase().trim().matches(item.getString("code").toUpperCase().trim())){

                        position = items.size()-1;
                    }
                }

            }
            spinnerAdapter adapter = new spinnerAdapter(getContext(),R.layout.spinner_textview, items);
            adapter.setDropDownViewResource(R.layout.spinner_textview_dropdown);

            spinnerKondisi.setAdapter(adapter);

            // Index 0 is skipped because a newly set adapter already selects its first item.
            if(position >0){
                spinnerKondisi.setSelection(position);
            }
        }

        if(cache.has("list_ruangan")){
            ArrayList<cacheData> items = new ArrayList<>();

            int  position = 0;
            for(ContentJson item:cache.getList("list_ruangan")){
                items.add(new cacheData()
                        .setData(new ContentJson()
                                .put("Code",item.getString("ruang"))
                                .put("Str",item.getString("ruang"))
                                .put("Penanggungjawab",item.getString("penanggungjawab"))
                        )
                );
                // The room is preselected whenever its name equals the response's "ruang",
                // ignoring case and surrounding spaces, whether or not a request exists.
                if(item.getString("ruang").toUpperCase().trim().equals(json.getString("ruang").toUpperCase().trim())){
                    position = items.size()-1;
                }
            }
            spinnerAdapter adapter = new spinnerAdapter(getContext(),R.layout.spinner_textview, items);
            adapter.setDropDownViewResource(R.layout.spinner_textview_dropdown);

            spinnerRuangan.setAdapter(adapter);
            if(position >0){
                spinnerRuangan.setSelection(position);
            }


            // Spinner also reports the initial selection to this listener. That first report keeps
            // a penanggungjawab set from the response; later picks set the selected room's value.
            spinnerRuangan.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                // Per listener, so only the first report after setOnItemSelectedListener is
                // treated as the initial one.
                boolean initial = true;

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (initial) {
                        initial = false;
                        // If the response left the field empty, even the initial report fills it
                        // from the room.
                        if (inputPenanggungjawab.length() > 0) return;
                    }

                    final cacheData selectedRuangan = (cacheData) spinnerRuangan.getSelectedItem();
                    final ContentJson ruangan = selectedRuangan.getData();

                    inputPenanggungjawab.setText(ruangan.getString("Penanggungjawab"));

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

        }

        // Built like the condition list, preselecting the saved status of an existing request.
        if(cache.has("list_status_penghapusan")){
            ArrayList<cacheData> items = new ArrayList<>();

            int  position = 0;
            for(ContentJson item:cache.getList("list_status_penghapusan")){

                items.add(new cacheData()
                        .setData(new ContentJson()
                                .put("Code",item.getString("code"))
                                .put("Str",item.getString("value"))
                        )
                );
                if(json.getBoolean("is_request_penghapusan")){
                    if(json.get("penghapusan").getString("status").toUpperCase().trim().matches(item.getString("code").toUpperCase().trim())){

                        position = items.size()-1;
                    }
                }

            }
            spinnerAdapter adapter = new spinnerAdapter(getContext(),R.layout.spinner_textview, items);
            adapter.setDropDownViewResource(R.layout.spinner_textview_dropdown);

            spinnerStatus.setAdapter(adapter);

            if(position >0){
                spinnerStatus.setSelection(position);
            }
        }



    }


    /**
     * Draws each cacheData by its "Str" value in both the closed spinner and the dropdown; items
     * keeps the list so rows can be read by position.
     */
    public class spinnerAdapter extends  ArrayAdapter{

        ArrayList<cacheData> items = new ArrayList<>();

        public spinnerAdapter(@NonNull Context context, int resource, ArrayList<cacheData> _items) {
            super(context, resource, _items);
            items =_items;
        }


        @Override
        public int getCount() {
            return super.getCount();
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call and convertView is not reused; the layout must
            // contain R.id.textView.
            View row = inflater.inflate(R.layout.spinner_textview_dropdown, null);
            TextView label = row.findViewById(R.id.textView);
            label.setText(items.get(position).getData().getString("Str"));

            return row;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Same as the dropdown row, but using the closed-spinner layout.
            View row = inflater.inflate(R.layout.spinner_textview, null);
            TextView label = row.findViewById(R.id.textView);
            label.setText(items.get(position).getData().getString("Str"));

            return row;
        }
    }



}
