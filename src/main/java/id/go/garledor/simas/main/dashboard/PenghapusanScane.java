/*
 * Shows one deletion request, passed in as JSON under the "data" argument, with the BMN items
 * recorded for it, loaded page by page. A BMN code can come from the search sheet or from the
 * barcode scanner; both reach onSucess, which opens a dialog that adds the item to this request.
 * The request can be closed or cancelled through POST and DELETE calls that share jobTaskClose.
 * After either succeeds, the listener set by the opening screen is told and this screen is popped.
 * An "Ended" request hides the scan and menu controls.
 */
package id.go.garledor.simas.main.dashboard;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import id.go.garledor.simas.utils.ParameterHttpPost;
import id.go.garledor.simas.view.ButtonProgress;

import java.util.ArrayList;

public class PenghapusanScane extends BaseFragment implements BottomSearchDialog.OnBottoSearchSuccessCallback,
                                                              BottomMenuDialog.OnBottomMenuSelectedCallback {

    /**
     * Properties
     */
    private ListBMNAdapter adapter;
    /**
     * Built once and reused, like the list screen, so the request header and listeners are set up
     * a single time.
     */
    View fragment, placeholderView;
    RecyclerView recyclerView;
    /**
     * Never read or assigned in this class.
     */
    private BaseFragment currentFragment = null;
    boolean isAppBarCollapsed = false;
    /**
     * The request this screen shows, parsed from the argument; its "id" keys every request made
     * here.
     */
    ContentJson data;
    private final int MAX_PERPAGE_DATA = 15;
    HttpConnection.Task jobTaskContent = null;
    /**
     * Shared by the close and delete calls, and cancelled in onDestroy.
     */
    HttpConnection.Task jobTaskClose = null;
    ArrayList<cacheData> items = new ArrayList<>();
    SwipeRefreshLayout vSwipeRefresh;
    /**
     * Zero-based page number sent as "p"; a full fetch resets it to 0, and each page that is
     * appended raises it by one.
     */
    private int current_page = 0;
    /**
     * Set by the opening screen; may be null, so every call checks first.
     */
    private OnCallbackListener mOnCallbackListener;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(this.fragment == null) {
            this.fragment = inflater.inflate(R.layout.fragment_penghapusan_scane, null);

            General.appBarShowHideShadow(this.fragment.findViewById(R.id.appbarContent), false);

            Toolbar toolbar = this.fragment.findViewById(R.id.toolbar);
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_24);
            toolbar.setNavigationOnClickListener(view -> {
                BaseContainerFragment container_fragment = (BaseContainerFragment) getParentFragment();
                container_fragment.popFragment();
            });

            AppBarLayout appBar = this.fragment.findViewById(R.id.appbarContent);
            appBar.addOnOffsetChangedListener((appBarLayout, i) -> isAppBarCollapsed = (i != 0));

            // The opening screen must pass the request JSON under "data", or this read fails.
            this.data = new ContentJson(getArguments().getString("data"));

            TextView lbNamaSchedule = this.fragment.findViewById(R.id.lbNamaSchedule);
            lbNamaSchedule.setText(this.data.getString("info_kegiatan"));

            TextView lbTanggal = this.fragment.findViewById(R.id.lbTanggal);
            lbTanggal.setText(this.data.getString("created_at"));

            this.vSwipeRefresh = this.fragment.findViewById(R.id.swipe_refresh);
            this.recyclerView = this.fragment.findViewById(R.id.listContent);
            this.placeholderView = this.fragment.findViewById(R.id.placeholder);

            // A refresh is skipped while the adapter is loading a page; the spinner is stopped at
            // once because the adapter shows its own indicator.
            this.vSwipeRefresh.setOnRefreshListener(() -> {
                if (!adapter.onLoading()) refreshData();
                vSwipeRefresh.setRefreshing(false);
            });

            // The status must be exactly "Ended"; then scanning and the cancel menu are hidden and
            // the placeholder text says the request is over.
            if(this.data.getString("status").equals("Ended")) {
                ((TextView) this.fragment.findViewById(R.id.labelPlaceholder)).setText("Permintaan penghapusan telah berakhir");
                this.fragment.findViewById(R.id.viewScaneQR).setVisibility(View.GONE);
                this.fragment.findViewById(R.id.btnAddMore).setVisibility(View.GONE);
            }

            this.fragment.findViewById(R.id.btnScaneQR).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BottomSearchDialog mBottomSheetDialog = new BottomSearchDialog();
                    mBottomSheetDialog.show(getChildFragmentManager(), mBottomSheetDialog.getTag());
                }
            });

            this.fragment.findViewById(R.id.btnAddMore).setOnClickListener(view -> {
                BottomMenuDialog mBottomSheetDialog = new BottomMenuDialog();
                Bundle args = new Bundle();
                // A one-entry menu; code 1 is what onMenuSelected checks before deleting, and
                // 0xFFFF0000 is opaque red in ARGB.
                ContentJson menu = new ContentJson()
                        .put(new ContentJson()
                                .put("code", 1)
                                .put("value", "Batalkan Penghapusan")
                                .put("color", 0xFFFF0000));
                args.putString("data", menu.toString());
                mBottomSheetDialog.setArguments(args);
                mBottomSheetDialog.show(getChildFragmentManager(), mBottomSheetDialog.getTag());
            });

            // Asks for confirmation first; only the positive button sends the close call.
            this.fragment.findViewById(R.id.btnStopRequest).setOnClickListener(view -> General.alertOKCancel("Anda akan mengakhiri proses pendataan BMN Penghapusan?",
                    getContext(),
                    i -> {
                        if(i == DialogInterface.BUTTON_POSITIVE) {
                            // The close call is kept apart from jobTaskContent, so a list fetch
                            // does not cancel it; onDestroy does, as for the delete call.
                            ContentJson data = new ParameterHttpPost().val("request_id", PenghapusanScane.this.data.getString("id")).toJson();
                            // The clicked view is cast to ButtonProgress, so btnStopRequest must
                            // be that widget for its spinner to work.
                            ButtonProgress btn = (ButtonProgress) view;

                            jobTaskClose = new HttpConnection.Task(HttpConnection.METHOD_POST, "group_penghapusan_close", data,
                                    new HttpConnection.OnTaskFinishListener() {
                                        @Override
                                        public void onCanceled() {

                                        }

                                        @Override
                                        public void onFinished(String result, HttpConnection.Error error) {
                                            if (error == null) {
                                                // The listener is told before popping, so the list
                                                // screen reloads while this one closes.
                                                if (mOnCallbackListener != null) mOnCallbackListener.onUpdate();
                                                BaseContainerFragment container = (BaseContainerFragment) getParentFragment();
                                                container.popFragment();
                                            } else {
                                                Toast.makeText(getActivity(), error.errorCode + " - " + error.errorMessage, Toast.LENGTH_SHORT).show();
                                            }
                                        }

                                        @Override
                                        public void onStart() {
                                            btn.startProgress();
                                        }

                                        @Override
                                        public void onComplete() {
                                            btn.stopProgress();
                                        }
                                    });
                            jobTaskClose.execute();
                        }
                    }
            ));

            this.setupRecyclerView();
        }

        return this.fragment;
    }

    /**
     * A reply with no items clears the list and shows the placeholder without moving current_page,
     * so the next full fetch asks for page 0 again.
     */
    private void updateScreenContent(ContentJson data) {
        items.clear();
        if(data != null && data.getArraySize("array") > 0) {
            appendScreenContent(data);
        } else {
            placeholderView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * current_page is raised after any appended page, including the first, so after the first page
     * p=0 the next load-more asks for p=1.
     */
    private void appendScreenContent(ContentJson data) {
        for(ContentJson item: data.getList("array")) {
            items.add(new cacheData().setData(item));
        }
        current_page++;
    }

    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new ListBMNAdapter(items, recyclerView);
        adapter.setOnScrollingListener(new ListBMNAdapter.OnScrollingListener() {
            @Override
            public void onLoadMore() {
                // Load-more needs an idle request slot and a non-empty list, so it cannot start
                // before the first page has arrived or when there is nothing to page past.
                if(jobTaskContent == null && items.size() > 0) fetchContent(false, true);
            }

            @Override
            public void onScrollingToTop(boolean isTop) {
                General.appBarShowHideShadow(fragment.findViewById(R.id.appbarContent), !isTop);
            }
        });

        recyclerView.setAdapter(adapter);
        // The first load runs as soon as the list is set up.
        refreshData();
    }

    private void refreshData() { fetchContent(true); }

    /**
     * Starting over from page 0 keeps a refresh from sending a page count left over from earlier
     * scrolling.
     */
    private void fetchContent(boolean showIndikator) {
        current_page = 0;
        fetchContent(showIndikator,false);
    }

    private void fetchContent(boolean showIndikator, boolean nextData) {
        if(jobTaskContent != null) jobTaskContent.cancel(true);

        if(!Connectivity.isConnected(App.context)) return;

        // For request id 7 on page 2 this asks for "info_bmn_penghapusan/15/7?p=2".
        jobTaskContent = new HttpConnection.Task(HttpConnection.METHOD_GET,
                "info_bmn_penghapusan/" + MAX_PERPAGE_DATA + "/" + data.getString("id") + "?p=" + current_page,
                new HttpConnection.OnTaskFinishListener() {
                    @Override
                    public void onCanceled() {

                    }

                    @Override
                    public void onFinished(String result, HttpConnection.Error error) {
                        if(error == null) {
                            ContentJson data = new ContentJson(result);

                            if(!nextData) {
                                // A first page replaces the list; later pages are added after it.
                                updateScreenContent(data);
                            } else {
                                appendScreenContent(data);
                            }

                            // A reply shorter than 15 items marks the end, so no further load-more
                            // is triggered.
                            adapter.isEof(data.getArraySize("array") < MAX_PERPAGE_DATA);
                        } else {
                            Toast.makeText(getActivity(), error.errorCode + " - " + error.errorMessage, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onStart() {
                        if (showIndikator) adapter.showPlaceHolder(true);
                        if (nextData) adapter.isLoading(true);
                        placeholderView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onComplete() {
                        // Clearing the task here lets the next load-more start; the adapter is
                        // refreshed whether the call succeeded or failed.
                        jobTaskContent = null;
                        adapter.isLoading(false);
                        adapter.showPlaceHolder(false);
                        adapter.notifyDataSetChanged();
                    }
                });

        jobTaskContent.execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(jobTaskContent != null) jobTaskContent.cancel(true);
        if(jobTaskClose != null) jobTaskClose.cancel(true);
    }

    @Override
    public boolean refocusFragment() {
        ((AppBarLayout) fragment.findViewById(R.id.appbarContent)).setExpanded(true);
        recyclerView.smoothScrollToPosition(0);

        return true;
    }

    @Override
    public boolean onBackPressed() {
        // The first back press on a collapsed app bar expands it and scrolls to the top and is
        // consumed; otherwise false lets the container handle back.
        if(isAppBarCollapsed) {
            refocusFragment();
        }
        return isAppBarCollapsed;
    }

    @Override
    public void onSucess(String extra) {
        // "_barcode" holds no regex symbols, so matches works here as an exact comparison; any
        // other text is taken as a BMN code.
        if(extra.matches("_barcode")) {
            // Without camera permission it is requested and the scanner is not opened on this tap.
            if(ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), new String [] { Manifest.permission.CAMERA }, Const.CAMERA_PERMISSION_REQUEST);
            } else {
                openScaneBarcode();
            }
        } else {
            // The dialog gets both the BMN code and this request's id so it can link the item to
            // the request.
            BottomPenghapusanBMNDialog mBottomSheetDialog = new BottomPenghapusanBMNDialog();
            Bundle args = new Bundle();
            args.putString("kode_bmn", extra);
            args.putString("request_id", data.getString("id"));
            mBottomSheetDialog.setArguments(args);
            mBottomSheetDialog.setCallbackListener(new BottomPenghapusanBMNDialog.OnCallbackListener() {
                @Override
                public void onAddNew() {
                    // After an item is added, this list reloads from page 0 and the opening screen
                    // is told that its data changed.
                    refreshData();
                    if (mOnCallbackListener != null) mOnCallbackListener.onUpdate();
                }
            });
            mBottomSheetDialog.show(getChildFragmentManager(), mBottomSheetDialog.getTag());
        }
    }

    @Override
    public void onMenuSelected(ContentJson item) {
        // Codes other than 1 are ignored.
        if(item.getInt("code") == 1) {
            deleteInfoPenghapusan();
        }
    }

    public interface OnCallbackListener {
        void onUpdate();
    }

    /**
     * The scanned text goes back into onSucess, so it follows the BMN-code branch unless it is
     * exactly "_barcode".
     */
    private void openScaneBarcode() {
        ScaneBarcode fragment = new ScaneBarcode();
        fragment.setOnBarcodeListener(new ScaneBarcode.OnBarcodeListener() {
            @Override
            public void onSuccess(String result) {
                onSucess(result);
            }
        });
        BaseContainerFragment container = (BaseContainerFragment) getParentFragment();
        container.replaceFragment(fragment, true);
    }

    public void setCallbackListener(OnCallbackListener onCallbackListener) {
        mOnCallbackListener = onCallbackListener;
    }

    /**
     * Shows a blocking progress dialog while the DELETE runs; on success the opener is told and
     * this screen closes, on failure an error toast appears and the screen stays.
     */
    private void deleteInfoPenghapusan() {
        ProgressDialog progressdialog = new ProgressDialog(getActivity());
        progressdialog.setMessage("Please Wait....");

        jobTaskClose = new HttpConnection.Task(HttpConnection.METHOD_DELETE, "group_penghapusan/" + data.getString("id"),
                new HttpConnection.OnTaskFinishListener() {
                    @Override
                    public void onCanceled() {

                    }

                    @Override
                    public void onFinished(String result, HttpConnection.Error error) {
                        if(error == null) {
                            if (mOnCallbackListener != null) mOnCallbackListener.onUpdate();
                            ((BaseContainerFragment) getParentFragment()).popFragment();
                        } else {
                            Toast.makeText(getActivity(), error.errorCode + " - " + error.errorMessage, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onStart() {
                        progressdialog.show();
                    }

                    @Override
                    public void onComplete() {
                        progressdialog.dismiss();
                    }
                });
        jobTaskClose.execute();
    }
}
