/*
 * Shows deletion requests as a paged list, keeping the first page cached in App.storage under
 * "penghapusan" so the screen can draw before the network answers. setupRecyclerView wires the
 * adapter and calls getCacheData, which either shows the cache and reloads quietly, or shows the
 * placeholder and refreshes with the loading indicator. Every load goes through fetchContent: a
 * first page replaces the cache and the list is rebuilt from it, while later pages are appended in
 * memory, with the last item's id as the cursor. Tapping an item opens PenghapusanScane, whose
 * update callback re-reads the cache; the add dialog's callback starts a full refresh.
 */
package id.go.garledor.simas.main.dashboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.AppBarLayout;

import id.go.garledor.simas.App;
import id.go.garledor.simas.R;
import id.go.garledor.simas.main.BaseContainerFragment;
import id.go.garledor.simas.main.BaseFragment;
import id.go.garledor.simas.main.adapter.PenghapusanAdapter;
import id.go.garledor.simas.main.adapter.cacheData;
import id.go.garledor.simas.utils.Connectivity;
import id.go.garledor.simas.utils.ContentJson;
import id.go.garledor.simas.utils.General;
import id.go.garledor.simas.utils.HttpConnection;

import java.util.ArrayList;

public class Penghapusan extends BaseFragment {

    /**
     * Properties
     */
    private PenghapusanAdapter adapter;
    /**
     * Inflated once and then reused, so coming back to this fragment keeps its list, listeners and
     * scroll state instead of building them again.
     */
    View fragment, placeholderView;
    RecyclerView recyclerView;
    private BaseFragment currentFragment = null;
    /**
     * The one list request in flight, or null when idle; load-more only starts while this is null,
     * and any new fetch cancels the old one.
     */
    HttpConnection.Task jobTaskContent = null;
    /**
     * The same list object is handed to the adapter, so every change here must be followed by
     * notifyDataSetChanged to reach the screen.
     */
    ArrayList<cacheData> items = new ArrayList<>();
    boolean isAppBarCollapsed = false;
    /**
     * Page size, used both in the request path and in the end-of-data test: a page with fewer
     * items than this is taken as the last one.
     */
    private final int MAX_PERPAGE_DATA = 15;
    /**
     * Cursor for the next page: the id of the last item added, or empty before any data has been
     * loaded.
     */
    private String latest_state_id = "";
    SwipeRefreshLayout vSwipeRefresh;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Later calls skip the setup and only return the view built the first time.
        if(this.fragment == null) {
            this.fragment = inflater.inflate(R.layout.fragment_penghapusan, null);

            General.appBarShowHideShadow(this.fragment.findViewById(R.id.appbarContent), false);

            Toolbar toolbar = this.fragment.findViewById(R.id.toolbar);
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_24);
            toolbar.setNavigationOnClickListener(view -> {
                // Assumes the parent fragment is a BaseContainerFragment that keeps the back stack
                // of screens.
                BaseContainerFragment container_fragment = (BaseContainerFragment) getParentFragment();
                container_fragment.popFragment();
            });

            this.fragment.findViewById(R.id.btnAddPenghapusan).setOnClickListener(view -> {
                FormInfoPenghapusanDialog dialog = new FormInfoPenghapusanDialog();
                dialog.setCallbackListener(new FormInfoPenghapusanDialog.OnCallbackListener() {
                    @Override
                    public void onAddNew() {
                        refreshData();
                    }
                });

                dialog.show(getChildFragmentManager(), "dialog");
            });

            this.vSwipeRefresh = this.fragment.findViewById(R.id.swipe_refresh);
            this.recyclerView = this.fragment.findViewById(R.id.listContent);
            this.placeholderView = this.fragment.findViewById(R.id.placeholder);

            // The refresh is skipped while the adapter reports a page being loaded, and the swipe
            // spinner is stopped at once because the adapter shows its own loading state.
            this.vSwipeRefresh.setOnRefreshListener(() -> {
                if (!adapter.onLoading()) refreshData();
                vSwipeRefresh.setRefreshing(false);
            });

            AppBarLayout appBar = this.fragment.findViewById(R.id.appbarContent);
            // An offset of 0 means fully expanded; any other value counts as collapsed for
            // onBackPressed.
            appBar.addOnOffsetChangedListener((appBarLayout, i) -> isAppBarCollapsed = (i != 0));

            this.setupRecyclerView();
        }

        return this.fragment;
    }

    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new PenghapusanAdapter(items, recyclerView);
        adapter.setOnScrollingListener(new PenghapusanAdapter.OnScrollingListener() {
            @Override public void onLoadMore() {
                if(jobTaskContent == null) fetchContent(false, true);
            }

            @Override
            public void onScrollingToTop(boolean isTop) {
                General.appBarShowHideShadow(fragment.findViewById(R.id.appbarContent), !isTop);
            }
        });

        adapter.setOnItemClickListener(new PenghapusanAdapter.OnItemClickListener() {
            @Override
            public void onClick(ContentJson data) {
                PenghapusanScane scane = new PenghapusanScane();
                Bundle bundle = new Bundle();
                bundle.putString("data", data.toString());
                scane.setArguments(bundle);
                scane.setCallbackListener(new PenghapusanScane.OnCallbackListener() {
                    @Override
                    public void onUpdate() {
                        // After the detail screen changes data, the cache is shown again and a
                        // quiet reload follows.
                        getCacheData();
                    }
                });

                BaseContainerFragment container = (BaseContainerFragment) getParentFragment();
                container.replaceFragment(scane, true);
            }
        });

        recyclerView.setAdapter(adapter);
        getCacheData();
    }

    /**
     * With a cache the list is filled from it and reloaded without the indicator; with none the
     * placeholder stays up and a refresh runs with the indicator.
     */
    private void getCacheData() {
        ContentJson data = App.storage.getData("penghapusan");

        if(data != null) {
            updateScreenContent();
            adapter.notifyDataSetChanged();
            reloadData();
        } else {
            placeholderView.setVisibility(View.VISIBLE);
            refreshData();
        }
    }

    /**
     * Rebuilds items from the cache alone, so it also drops pages appended by load-more;
     * latest_state_id ends as the id of the last cached item, so load-more continues after it.
     */
    private void updateScreenContent() {
        items.clear();
        ContentJson data = App.storage.getData("penghapusan");
        if(data != null) {
            for(ContentJson item: data.getList("array")) {
                items.add(new cacheData().setData(item));
                latest_state_id = item.getString("id");
            }

            if(data.getList("array").size() > 0) {
                placeholderView.setVisibility(View.GONE);
            } else {
                placeholderView.setVisibility(View.VISIBLE);
            }
        } else {
            placeholderView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds a further page in memory only, moving the cursor to its last item; the cache is left
     * holding the first page.
     */
    private void appendScreenContent(ContentJson data) {
        for(ContentJson item: data.getList("array")) {
            items.add(new cacheData().setData(item));
            latest_state_id = item.getString("id");
        }
    }

    private void refreshData() {
        fetchContent(true);
    }

    private void reloadData() {
        fetchContent(false);
    }

    private void fetchContent(boolean showIndikator) {
        fetchContent(showIndikator,false);
    }

    /**
     * For example, a first page requests "group_penghapusan/15/" and a next page after item id 42
     * requests "group_penghapusan/15/42".
     */
    private void fetchContent(boolean showIndikator, boolean nextData) {
        if(jobTaskContent != null) jobTaskContent.cancel(true);

        // Offline, no request is made and the list stays as it is.
        if(!Connectivity.isConnected(App.context)) return;

        jobTaskContent = new HttpConnection.Task(HttpConnection.METHOD_GET,
                "group_penghapusan/" + MAX_PERPAGE_DATA + "/" + (nextData ? latest_state_id : ""),
                new HttpConnection.OnTaskFinishListener() {
                    @Override
                    public void onCanceled() {

                    }

                    @Override
                    public void onFinished(String result, HttpConnection.Error error) {
                        if(error == null) {
                            ContentJson data = new ContentJson(result);

                            // Only a first page overwrites the cache; later pages never reach
                            // storage.
                            if(!nextData) {
                                App.storage.setDataReplace(result, "penghapusan");
                            } else {
                                appendScreenContent(data);
                            }

                            // With 15 per page, a reply of 9 items sets end-of-data, while exactly
                            // 15 lets another load-more run.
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
                        // Clearing the task here is what allows the next load-more; on a first
                        // page the list is rebuilt from the cache that onFinished stored.
                        jobTaskContent = null;
                        adapter.isLoading(false);
                        adapter.showPlaceHolder(false);
                        if(!nextData) updateScreenContent();
                        adapter.notifyDataSetChanged();
                    }
                });

        jobTaskContent.execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A pending list request is stopped together with the fragment.
        if(jobTaskContent != null) jobTaskContent.cancel(true);
    }

    @Override
    public boolean refocusFragment() {
        ((AppBarLayout) fragment.findViewById(R.id.appbarContent)).setExpanded(true);
        recyclerView.smoothScrollToPosition(0);

        return true;
    }

    @Override
    public boolean onBackPressed() {
        // The first back press on a collapsed app bar expands it and scrolls to the top, and is
        // consumed; otherwise false is returned so the container handles back.
        if(isAppBarCollapsed) {
            refocusFragment();
        }
        return isAppBarCollapsed;
    }
}
