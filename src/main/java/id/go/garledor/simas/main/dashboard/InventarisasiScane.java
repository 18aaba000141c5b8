/*
 * Shows the items recorded under one inventory schedule, whose JSON arrives as the "data"
 * argument, and lets the user add an item by code. Pages come from "info_bmn_inventory" with a
 * page index that is reset to 0 on a full fetch and advanced after each page added. Codes come
 * back from BottomSearchDialog through onSucess. The "_barcode" value opens the camera scanner
 * after a permission check, whose result re-enters onSucess. Any other value opens
 * BottomInventarisBMNDialog for that code. When that dialog adds an item, this list refreshes and
 * the opener's listener gets onUpdate.
 */
package id.go.garledor.simas.main.dashboard;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.AppBarLayout;

import id.go.garledor.simas.App;
import id.go.garledor.simas.Const;
import id.go.garledor.simas.R;
import id.go.garledor.simas.main.BaseContainerFragment;
import id.go.garledor.simas.main.BaseFragment;
import id.go.garledor.simas.main.adapter.ListBMNAdapter;
import id.go.garledor.simas.main.adapter.cacheData;
import id.go.garledor.simas.utils.Connectivity;
import id.go.garledor.simas.utils.ContentJson;
import id.go.garledor.simas.utils.General;
import id.go.garledor.simas.utils.HttpConnection;

import java.util.ArrayList;

public class InventarisasiScane extends BaseFragment implements BottomSearchDialog.OnBottoSearchSuccessCallback {
    private ListBMNAdapter adapter;
    ContentJson data;
    View fragment, placeholderView;
    RecyclerView recyclerView;
    SwipeRefreshLayout vSwipeRefresh;
    private BaseFragment currentFragment = null;
    boolean isAppBarCollapsed = false;
    private final int MAX_PERPAGE_DATA = 15;
    HttpConnection.Task jobTaskContent = null;
    ArrayList<cacheData> items = new ArrayList<>();
    /**
     * Page index sent as "?p=". fetchContent(boolean) resets it to 0 and appendScreenContent adds
     * one per page. After the first page it is 1, so the next load-more asks for p=1.
     */
    private int current_page = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflated once and reused, so the schedule header and list survive returning from the
        // scanner.
        if(fragment == null) {
            fragment = inflater.inflate(R.layout.fragment_inventarisir_scane, null);

            General.appBarShowHideShadow(fragment.findViewById(R.id.appbarContent), false);

            Toolbar toolbar = fragment.findViewById(R.id.toolbar);
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_24);
            toolbar.setNavigationOnClickListener(view -> ((BaseContainerFragment) getParentFragment()).popFragment());

            ((AppBarLayout) fragment.findViewById(R.id.appbarContent)).addOnOffsetChangedListener((appBarLayout, verticalOffset)
                    -> InventarisasiScane.this.isAppBarCollapsed = verticalOffset != 0);

            // Requires a "data" argument holding schedule JSON. Its fields info_kegiatan, periode,
            // status and id are read here and later.
            data = new ContentJson(getArguments().getString("data"));
            ((TextView)fragment.findViewById(R.id.lbNamaSchedule)).setText(data.getString("info_kegiatan"));
            ((TextView)fragment.findViewById(R.id.lbTanggal)).setText(data.getString("periode"));

            vSwipeRefresh = fragment.findViewById(R.id.swipe_refresh);
            recyclerView = fragment.findViewById(R.id.listContent);
            placeholderView =  fragment.findViewById(R.id.placeholder);

            vSwipeRefresh.setOnRefreshListener(() -> {
                if(!adapter.onLoading()) {
                    refreshData();
                }
                vSwipeRefresh.setRefreshing(false);
            });

            // "Scheduled" only changes the placeholder text. "Ended" also hides the scan area, so
            // no items can be added.
            if(data.getString("status").equals("Scheduled"))
                ((TextView)fragment.findViewById(R.id.labelPlaceholder)).setText("Kegiatan inventarisasi akan segera dimulai, lakukan kegiatan sesuai periode yang ditentukan");

            if(data.getString("status").equals("Ended")) {
                ((TextView)fragment.findViewById(R.id.labelPlaceholder)).setText("Kegiatan inventarisasi telah berakhir");
                fragment.findViewById(R.id.viewScaneQR).setVisibility(View.GONE);
            }

            // The dialog is shown with this fragment's child manager, and this fragment implements
            // its success callback, where the chosen value is handled.
            fragment.findViewById(R.id.btnScaneQR).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BottomSearchDialog dialog = new BottomSearchDialog();
                    Bundle b = new Bundle();
                    b.putString("state_str", "terima_berkas");
                    dialog.setArguments(b);
                    dialog.show(getChildFragmentManager(), dialog.getTag());
                }
            });

            setupRecyclerView();
        }

        return fragment;
    }

    /**
     * A null or empty response clears the list, shows the placeholder and leaves current_page
     * unchanged.
     */
    private void updateScreenContent(ContentJson json) {
        items.clear();
        if(json != null && json.getArraySize("array") > 0)
            appendScreenContent(json);
        else
            placeholderView.setVisibility(View.VISIBLE);
    }

    /**
     * No notify here. onComplete calls notifyDataSetChanged for full and paged fetches alike.
     */
    private void appendScreenContent(ContentJson json) {
        for(ContentJson _json : json.getList("array")) {
            items.add(new cacheData().setData(_json));
        }

        current_page += 1;
    }

    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        adapter = new ListBMNAdapter(items, recyclerView);
        adapter.setOnScrollingListener(new ListBMNAdapter.OnScrollingListener() {
            @Override
            public void onLoadMore() {
                // Needs an idle request and a non-empty list, so an empty first page never
                // triggers paging.
                if(InventarisasiScane.this.jobTaskContent == null && items.size() > 0)
                    fetchContent(false, true);
            }

            @Override
            public void onScrollingToTop(boolean canShow) {
                General.appBarShowHideShadow(fragment.findViewById(R.id.appbarContent), !canShow);
            }
        });

        recyclerView.setAdapter(adapter);

        // The first load runs when the view is built, with the adapter indicator.
        refreshData();
    }

    private void refreshData() {
        fetchContent(true);
    }

    /**
     * Every full fetch goes through here, which is why it always starts at page 0.
     */
    private void fetchContent(boolean showIndikator) {
        current_page = 0;
        fetchContent(showIndikator, false);
    }

    private void fetchContent(boolean showIndikator, boolean nextData) {
        if(jobTaskContent != null)
            jobTaskContent.cancel(true);

        if(!Connectivity.isConnected(App.context))
            return;

        // For schedule id "7" on the first page the path is "info_bmn_inventory/15/7?p=0".
        jobTaskContent = new HttpConnection.Task(HttpConnection.METHOD_GET, "info_bmn_inventory/" + MAX_PERPAGE_DATA + "/"
                + this.data.getString("id") + "?p=" + current_page,
                new HttpConnection.OnTaskFinishListener() {
                    @Override
                    public void onStart() {
                        if(showIndikator)
                            adapter.showPlaceHolder(true);

                        if(nextData)
                            adapter.isLoading(true);

                        placeholderView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onFinished(String respond, HttpConnection.Error exception) {
                        if(exception == null) {
                            ContentJson json = new ContentJson(respond);

                            if (!nextData)
                                updateScreenContent(json);
                            else
                                appendScreenContent(json);

                            // Fewer than 15 items, e.g. 4, marks the end. Exactly 15 allows one
                            // more request.
                            adapter.isEof(json.getArraySize("array") < MAX_PERPAGE_DATA);
                        } else
                            Toast.makeText(getActivity(), exception.errorCode + " - " + exception.errorMessage, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onComplete() {
                        jobTaskContent = null;
                        adapter.isLoading(false);
                        adapter.showPlaceHolder(false);
                        // The single notify covering both replacement and appended pages, made
                        // after the loading indicators are cleared.
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onCanceled() {

                    }
                });
        jobTaskContent.execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (jobTaskContent != null)
            jobTaskContent.cancel(true);
    }

    @Override
    public boolean refocusFragment() {
        ((AppBarLayout) fragment.findViewById(R.id.appbarContent)).setExpanded(true);
        recyclerView.smoothScrollToPosition(0);
        return true;
    }

    @Override
    public boolean onBackPressed() {
        if (isAppBarCollapsed)
            refocusFragment();

        return isAppBarCollapsed;
    }

    @Override
    public void onSucess(String kode) {
        // matches with a plain pattern like this only succeeds for the whole string "_barcode", so
        // any other code takes the else branch.
        if(kode.matches("_barcode")) {
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                // The scanner is not opened in this call when permission is missing; only the
                // request is made.
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, Const.CAMERA_PERMISSION_REQUEST);
                return;
            }

            InventarisasiScane.this.openScaneBarcode();
        } else {
            BottomInventarisBMNDialog dialog = new BottomInventarisBMNDialog();
            Bundle args = new Bundle();
            args.putString("kode_bmn", kode);
            // The schedule id is passed so the dialog can tie the item to this schedule.
            args.putString("jadwal_id", data.getString("id"));
            dialog.setArguments(args);
            dialog.setCallbackListener(new BottomInventarisBMNDialog.OnCallbackListener() {
                @Override
                public void onAddNew() {
                    // Reloads this list from page 0, then tells the opening screen. Inventarisasi
                    // uses that to reload its schedules.
                    refreshData();

                    if(InventarisasiScane.this.mOnCallbackListener != null)
                        mOnCallbackListener.onUpdate();
                }
            });
            dialog.show(getChildFragmentManager(), dialog.getTag());
        }
    }

    private void openScaneBarcode() {
        ScaneBarcode scaneBarcode = new ScaneBarcode();
        // A scanned value is sent back through onSucess, so it is handled like a typed code.
        scaneBarcode.setOnBarcodeListener(barcode -> {
            InventarisasiScane.this.onSucess(barcode);
        });
        ((BaseContainerFragment) getParentFragment()).replaceFragment(scaneBarcode, true);
    }

    /**
     * Sent after an item is added, so the screen that opened this one can refresh.
     */
    public interface OnCallbackListener {
        void onUpdate();
    }

    /**
     * May stay null. onAddNew checks it before calling.
     */
    private OnCallbackListener mOnCallbackListener;

    public void setCallbackListener(OnCallbackListener listener) {
        this.mOnCallbackListener = listener;
    }
}
