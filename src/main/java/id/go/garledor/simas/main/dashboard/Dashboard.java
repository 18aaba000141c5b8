/*
 * Dashboard screen that builds its view once, draws it from the cached "dashboard" entry in
 * App.storage, and then asks the server for fresh data. A GET to "dashboard" stores the response
 * under that key and redraws the screen from storage. A pull-to-refresh or a first launch with no
 * cache shows the loading indicator and any errors; an update over existing cache runs without
 * either. Menu buttons push screens into the parent BaseContainerFragment, and logout sends a
 * DELETE before clearing the cache and restarting Main. BottomSearchDialog hands its result to
 * onSucess, which either opens the barcode scanner after the camera permission is granted or shows
 * BottomInfoBMNDialog for the returned code.
 */
package id.go.garledor.simas.main.dashboard;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.AppBarLayout;

import id.go.garledor.simas.App;
import id.go.garledor.simas.Const;
import id.go.garledor.simas.R;
import id.go.garledor.simas.activity.Main;
import id.go.garledor.simas.main.BaseContainerFragment;
import id.go.garledor.simas.main.BaseFragment;
import id.go.garledor.simas.utils.Connectivity;
import id.go.garledor.simas.utils.ContentJson;
import id.go.garledor.simas.utils.General;
import id.go.garledor.simas.utils.HttpConnection;
import id.go.garledor.simas.view.ButtonProgress;

import java.util.ArrayList;
import java.util.List;

public class Dashboard extends BaseFragment implements BottomSearchDialog.OnBottoSearchSuccessCallback{

    /**
     * The dashboard request currently in flight. fetchContent cancels it before starting another
     * one, and onComplete sets it back to null.
     */
    HttpConnection.Task jobTaskContent = null;
    /**
     * Root view kept across onCreateView calls, so inflation and listener wiring happen once per
     * fragment instance and a revisit returns the same view.
     */
    View fragment;

    TextView lbUsername, lbNamaPetugas, lbTanggalHariIni;
    ViewGroup viewGroupPetugas;
    BottomSearchDialog bottomSearchDialog;

    View loadingIndikator;
    SwipeRefreshLayout vSwipeRefresh;
    CoordinatorLayout coordinatorLayout;

    /**
     * Written by the app bar offset listener and read by onBackPressed.
     */
    boolean isAppBarCollapsed = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the first call builds the screen. Later calls, such as returning from a pushed
        // fragment, reuse the view and its current content.
        if(fragment == null) {
            fragment = inflater.inflate(R.layout.fragment_dashboard, null);

            lbUsername = fragment.findViewById(R.id.lbUsernamePetugas);
            lbNamaPetugas = fragment.findViewById(R.id.lbNamaPetugas);
            lbTanggalHariIni = fragment.findViewById(R.id.lbTanggalHariIni);

            viewGroupPetugas = fragment.findViewById(R.id.groupPetugasInfo);

            loadingIndikator = fragment.findViewById(R.id.loadingIndikator);
            // The indicator starts hidden, and its visibility also tells the swipe listener
            // whether an indicator-showing fetch is already running.
            loadingIndikator.setVisibility(View.GONE);

            vSwipeRefresh = fragment.findViewById(R.id.swipe_refresh);
            coordinatorLayout = fragment.findViewById(R.id.coordinatorLayout);

            //listen for realod ==================
            vSwipeRefresh.setOnRefreshListener(() -> {
                // A swipe starts a refresh only while no visible fetch is running. The swipe
                // spinner is stopped right away because loadingIndikator shows progress instead.
                if(loadingIndikator.getVisibility() == View.GONE) refreshData();
                vSwipeRefresh.setRefreshing(false);
            });

            // Placeholder rows from the layout are cleared before the first render.
            viewGroupPetugas.removeAllViews();
            getCacheData();

            //listen for user action ================
            fragment.findViewById(R.id.btnInfoBMN).setOnClickListener(v -> {
                // The dialog gets its state through the arguments bundle and is shown with the
                // child fragment manager. This fragment implements the dialog's callback interface
                // through onSucess below.
                bottomSearchDialog = new BottomSearchDialog();
                Bundle bundle = new Bundle();
                bundle.putString( "state_str", "terima_berkas" );
                bottomSearchDialog.setArguments(bundle);
                bottomSearchDialog.show(getChildFragmentManager(), bottomSearchDialog.getTag());
            });
            // Each navigation button pushes a new screen through the parent fragment, which must
            // be a BaseContainerFragment or the cast throws ClassCastException.
            fragment.findViewById(R.id.btnInventaris).setOnClickListener(v -> {
                ((BaseContainerFragment) getParentFragment()).replaceFragment(new Inventarisasi(),true);
            });
            fragment.findViewById(R.id.btnPenghapusan).setOnClickListener(v -> {
                ((BaseContainerFragment) getParentFragment()).replaceFragment(new Penghapusan(),true);
            });
            fragment.findViewById(R.id.btnChangePasswond).setOnClickListener(v -> {
                ((BaseContainerFragment) getParentFragment()).replaceFragment(new FormChangePassword(),true);
            });
            fragment.findViewById(R.id.btnLogout).setOnClickListener(v -> {
                // Logout runs only when the user picks the positive button in the confirmation
                // dialog.
                General.alertOKCancel("Keluar Aplikasi?", getContext(), which -> {
                    if(which == DialogInterface.BUTTON_POSITIVE){
                        // The clicked view is cast to ButtonProgress so the same button can show
                        // progress while the request runs.
                        final ButtonProgress btn = (ButtonProgress) v;

                        //================= CREATE CALL API =====================
                        HttpConnection.Task authClass = new HttpConnection.Task(HttpConnection.METHOD_DELETE, "logout", new HttpConnection.OnTaskFinishListener() {

                            @Override
                            public void onStart() {
                                btn.startProgress();
                            }

                            @Override
                            public void onFinished(String content, HttpConnection.Error httpError) {
                            }

                            @Override
                            public void onComplete() {
                                // Cache clearing and the restart happen in onComplete, so they run
                                // whether or not the server accepted the logout.
                                btn.stopProgress();
                                App.storage.clearAllCache();
                                ((Main) getActivity()).restart();

                            }

                            @Override
                            public void onCanceled() {

                            }
                        });
                        authClass.execute();
                    }
                });

            });
            final AppBarLayout appBarLayout = fragment.findViewById(R.id.appbarContent);
            appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                @Override
                public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                    // An offset of 0 means the app bar is fully expanded, and any other offset
                    // counts as collapsed.
                    isAppBarCollapsed = verticalOffset != 0;
                }
            });
        }

        return fragment;
    }
    //==========================================================================
    //==========================================================================
    private void refreshData() {
        fetchContent(true);
    }
    private void reloadData() {
        fetchContent(false);
    }

    private void fetchContent(final boolean showIndikator){
        // Cancelling the previous task keeps a single dashboard request at a time, so an older
        // response cannot arrive after a newer one.
        if( jobTaskContent != null ){
            jobTaskContent.cancel(true);
        }
        // When offline, nothing is requested and the screen keeps whatever was last drawn from
        // cache.
        if (!Connectivity.isConnected(App.context)) return;

        jobTaskContent = new HttpConnection.Task(HttpConnection.METHOD_GET, "dashboard", new HttpConnection.OnTaskFinishListener() {
            @Override
            public void onStart() {
                if(showIndikator) loadingIndikator.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFinished(String content, HttpConnection.Error httpError) {
                // On success the response replaces the cached entry and the screen is redrawn from
                // storage, so both the cached path and the network path go through
                // updateScreenContent.
                if(httpError == null) {
                    App.storage.setDataReplace(content, "dashboard");
                    updateScreenContent();
                }else{
                    // Errors are shown only on the visible path. A silent reload discards them.
                    if(showIndikator) handleMessageError(httpError);
                }
            }

            @Override
            public void onComplete() {
                // Runs after both success and failure. It frees the task slot and hides the
                // indicator even when the silent path never showed it.
                jobTaskContent = null;
                loadingIndikator.setVisibility(View.GONE);
            }

            @Override
            public void onCanceled() {

            }
        });
        jobTaskContent.execute();
    }

    /**
     * Draws everything from the cached "dashboard" entry and assumes that entry exists.
     * getCacheData checks for it, and fetchContent stores it just before calling here.
     */
    private void updateScreenContent() {
        ContentJson content = App.storage.getData("dashboard");
        List<String> valueTobeFormatList = new ArrayList<>();
        // The username is put in a one-element list so General.highLightedWord can colour it with
        // colorPrimary, and the result is set as a spannable.
        valueTobeFormatList.add( content.getString("username", "") );

        //HighLight word
        lbUsername.setText(General.highLightedWord(valueTobeFormatList, ContextCompat.getColor(getContext(), R.color.colorPrimary)), TextView.BufferType.SPANNABLE);
        // Missing fields show "-", while a missing username becomes an empty string.
        lbNamaPetugas.setText( content.getString("fullname", "-") );
        lbTanggalHariIni.setText( content.getString("current_date_str", "-") );

        // data petugas
        viewGroupPetugas.removeAllViews();
        // Each entry of "info_petugas" becomes one label/value row from item_home_body_info.
        for (ContentJson infoPetugas : content.getList("info_petugas")) {
            View itemContent = getLayoutInflater().inflate(R.layout.item_home_body_info, null);
            ((TextView) itemContent.findViewById(R.id.lbIndex)).setText(infoPetugas.getString("label") );
            ((TextView) itemContent.findViewById(R.id.lbValue)).setText(infoPetugas.getString("value") );
            viewGroupPetugas.addView(itemContent);
        }

        // When "permission" is absent, button visibility stays as it was from the layout or the
        // previous render.
        if( content.has("permission") ){
            // A blocked user clears the cache and restarts the activity. The method then goes on
            // to set the button visibility below.
            if(content.get("permission").getBoolean("user_blocked")) {
                App.storage.clearAllCache();
                ((Main) getActivity()).restart();
            }
            // Each boolean flag shows or hides its button. For example, status_bmn false hides
            // btnInfoBMN.
            fragment.findViewById(R.id.btnInfoBMN).setVisibility( content.get("permission").getBoolean("status_bmn") ? View.VISIBLE : View.GONE);
            fragment.findViewById(R.id.btnInventaris).setVisibility( content.get("permission").getBoolean("invontory_bmn") ? View.VISIBLE : View.GONE);
            fragment.findViewById(R.id.btnPenghapusan).setVisibility( content.get("permission").getBoolean("penghapusan_bmn") ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * With cached data the screen is drawn at once and then refreshed silently. Without it, a
     * visible refresh runs and the screen stays empty until the response arrives.
     */
    private void getCacheData(){
        if( App.storage.getData("dashboard")!=null ){
            updateScreenContent();

            //Reload if there is any change
            reloadData();
        } else refreshData();
    }
    //==========================================================================
    //====================UTILITY===============================================
    //==========================================================================
    @Override
    public boolean refocusFragment(){
        ((AppBarLayout) fragment.findViewById(R.id.appbarContent)).setExpanded(true);
        ((NestedScrollView) fragment.findViewById(R.id.scrollHome)).fullScroll(View.FOCUS_UP);
        // Expands the app bar and scrolls to the top, and always reports that the event was
        // handled.
        return true;
    }
    //==========================================================================
    //==========================================================================

    @Override
    public boolean onBackPressed() {
        // When the bar is collapsed, back expands it and is consumed by returning true. When it is
        // expanded, false is returned so the caller handles back normally.
        if(isAppBarCollapsed) refocusFragment();
        return isAppBarCollapsed;
    }
    //==========================================================================
    //==========================================================================

    @Override
    public void onSucess(String kode_bmn) {
        // String.matches tests the whole string as a regex, so only the exact value "_barcode"
        // opens the scanner path. Any other value is treated as a code to look up.
        if( kode_bmn.matches("_barcode") ) {
            // Without camera permission it only asks for it and returns. Scanning then continues
            // from onRequestPermissionsResult with the same request code.
            if(ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, Const.CAMERA_PERMISSION_REQUEST);
                return;
            }
            openScaneBarcode();
        }else {
            // The code is passed to the info dialog through its arguments bundle.
            BottomInfoBMNDialog bottomInfoBMNDialog = new BottomInfoBMNDialog();
            Bundle bundle = new Bundle();
            bundle.putString( "kode_bmn", kode_bmn );
            bottomInfoBMNDialog.setArguments(bundle);
            bottomInfoBMNDialog.show(getChildFragmentManager(), bottomInfoBMNDialog.getTag());
        }
    }

    /**
     * Pushes the scanner and routes each scanned code back into onSucess. Any scanned value other
     * than "_barcode" opens the info dialog.
     */
    private void openScaneBarcode() {
        ScaneBarcode fragmentSearchBarcode = new ScaneBarcode();
        fragmentSearchBarcode.setOnBarcodeListener( kode_bmn -> {
            onSucess(kode_bmn);
        });
        ((BaseContainerFragment) getParentFragment()).replaceFragment(fragmentSearchBarcode,true);
    }

    //Listener perizinan App
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the camera request code is handled here. Other codes only reach the superclass call
        // above.
        if (requestCode == Const.CAMERA_PERMISSION_REQUEST) {
            boolean permissionGranted = true;
            // Every entry must be granted, and the first denial stops the loop. With an empty
            // grantResults array the flag stays true and the scanner opens.
            for (int grantResult : grantResults)
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    permissionGranted = false;
                    break;
                }
            if (permissionGranted) {
                openScaneBarcode();
            }else {
                Toast.makeText(getContext(), "Aplikasi mememerlukan akses Camera", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
