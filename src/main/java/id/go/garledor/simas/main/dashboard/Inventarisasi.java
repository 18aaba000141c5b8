/*
 * Shows a paged list of inventory schedules, first from the local store under the key "inventaris"
 * and then from the server endpoint "jadwal_inventaris". A full fetch overwrites the stored JSON,
 * and onComplete rebuilds the list from storage. A load-more fetch appends the response to items
 * directly, using the id of the last loaded item as the cursor. Starting any fetch cancels the one
 * in flight. Tapping a schedule opens InventarisasiScane with that schedule's JSON, and its update
 * callback re-runs the cache-then-reload sequence here.
 */
package id.go.garledor.simas.main.dashboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.AppBarLayout;

import id.go.garledor.simas.App;
import id.go.garledor.simas.R;
import id.go.garledor.simas.main.BaseContainerFragment;
import id.go.garledor.simas.main.BaseFragment;
import id.go.garledor.simas.main.adapter.InventoryAdapter;
import id.go.garledor.simas.main.adapter.cacheData;
import id.go.garledor.simas.utils.Connectivity;
import id.go.garledor.simas.utils.ContentJson;
import id.go.garledor.simas.utils.General;
import id.go.garledor.simas.utils.HttpConnection;

import java.util.ArrayList;

public class Inventarisasi extends BaseFragment {
    /**
     * Request in flight, or null when idle. onLoadMore checks it so page loads never overlap, and
     * onComplete clears it.
     */
    HttpConnection.Task jobTaskContent = null;
    /**
     * Shared by reference with the adapter, so clearing or appending here and then calling
     * notifyDataSetChanged is what changes the list on screen.
     */
    ArrayList<cacheData> items = new ArrayList<>();
    private InventoryAdapter adapter;
    View fragment, placeholderView;
    RecyclerView recyclerView;
    SwipeRefreshLayout vSwipeRefresh;
    boolean isAppBarCollapsed = false;
    /**
     * Page size. It goes into the URL and is compared with each response's array size to detect
     * the last page.
     */
    private final int MAX_PERPAGE_DATA = 15;
    /**
     * Cursor for the next page: the id of the last item added. If the last loaded item has id 42,
     * the next page request is "jadwal_inventaris/15/42".
     */
    private int latest_state_id = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The view is inflated once and kept in a field, so coming back to this fragment reuses
        // the existing view and list instead of rebuilding them.
        if(fragment == null) {
            fragment = inflater.inflate(R.layout.fragment_inventarisir, null);

            General.appBarShowHideShadow(fragment.findViewById(R.id.appbarContent), false);

            Toolbar toolbar = fragment.findViewById(R.id.toolbar);
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_24);
            toolbar.setNavigationOnClickListener(view -> ((BaseContainerFragment) getParentFragment()).popFragment());

            vSwipeRefresh = fragment.findViewById(R.id.swipe_refresh);
            recyclerView = fragment.findViewById(R.id.listContent);
            placeholderView = fragment.findViewById(R.id.placeholder);

            // A pull is ignored while the adapter is loading more. The swipe spinner is dismissed
            // at once either way, because progress is shown by the adapter's placeholder instead.
            vSwipeRefresh.setOnRefreshListener(() -> {
                if(!adapter.onLoading()) {
                    refreshData();
                }
                vSwipeRefresh.setRefreshing(false);
            });

            ((AppBarLayout) fragment.findViewById(R.id.appbarContent)).addOnOffsetChangedListener((appBarLayout, verticalOffset)
                    -> Inventarisasi.this.isAppBarCollapsed = verticalOffset != 0);

            setupRecyclerView();
        }

        return fragment;
    }

    private void refreshData() {
        fetchContent(true);
    }

    private void reloadData() {
        fetchContent(false);
    }

    /**
     * With cached data, the cached list is shown immediately and refreshed without the adapter
     * indicator. Without it, the empty placeholder is shown and the fetch uses the indicator.
     */
    private void getCacheData() {
        ContentJson cacheData = App.storage.getData("inventaris");
        if(cacheData != null) {
            updateScreenContent();
            reloadData();
        } else {
            placeholderView.setVisibility(View.VISIBLE);
            refreshData();
        }
    }

    /**
     * Rebuilds items only from storage. After the loop, latest_state_id holds the last stored
     * item's id, so load-more continues after the stored first page.
     */
    private void updateScreenContent() {
        items.clear();
        ContentJson cacheData = App.storage.getData("inventaris");
        if(cacheData != null) {
            for(ContentJson json : cacheData.getList("array")) {
                items.add(new cacheData().setData(json));
                latest_state_id = json.getInt("id");
            }

            if(cacheData.getList("array").size() > 0)
                placeholderView.setVisibility(View.GONE);
            else
                placeholderView.setVisibility(View.VISIBLE);

            adapter.notifyDataSetChanged();
        } else
            placeholderView.setVisibility(View.VISIBLE);
    }

    /**
     * Paged results go only to memory, never to storage, so the cache holds just the first page.
     */
    private void appendScreenContent(ContentJson json) {
        for(ContentJson _json : json.getList("array")) {
            items.add(new cacheData().setData(_json));
            latest_state_id = _json.getInt("id");
        }
        adapter.notifyDataSetChanged();
    }

    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        adapter = new InventoryAdapter(items, recyclerView);
        adapter.setOnScrollingListener(new InventoryAdapter.OnScrollingListener() {
            @Override
            public void onLoadMore() {
                if(Inventarisasi.this.jobTaskContent == null)
                    fetchContent(false, true);
            }

            @Override
            public void onScrollingToTop(boolean canShow) {
                General.appBarShowHideShadow(fragment.findViewById(R.id.appbarContent), !canShow);
            }
        });

        adapter.setOnItemClickListener(new InventoryAdapter.OnItemClickListener() {
            @Override
            public void onClick(ContentJson data) {
                InventarisasiScane inventarisasiScane = new InventarisasiScane();
                Bundle b = new Bundle();
                b.putString("data", data.toString());
                inventarisasiScane.setArguments(b);
                inventarisasiScane.setCallbackListener(new InventarisasiScane.OnCallbackListener() {
                    @Override
                    public void onUpdate() {
                        getCacheData();
                    }
                });
                ((BaseContainerFragment) getParentFragment()).replaceFragment(inventarisasiScane, true);
            }
        });

        recyclerView.setAdapter(adapter);

        // Must run after the adapter exists, because updateScreenContent calls
        // adapter.notifyDataSetChanged.
        getCacheData();
    }

    private void fetchContent(boolean showIndikator) {
        fetchContent(showIndikator, false);
    }

    private void fetchContent(boolean showIndikator, boolean nextData) {
        if(jobTaskContent != null)
            jobTaskContent.cancel(true);

        // With no connection it returns silently, leaving jobTaskContent null after any cancel and
        // the current list unchanged.
        if(!Connectivity.isConnected(App.context))
            return;

        // The first page requests "jadwal_inventaris/15/0". Later pages put latest_state_id in
        // place of 0.
        jobTaskContent = new HttpConnection.Task(HttpConnection.METHOD_GET, "jadwal_inventaris/" + MAX_PERPAGE_DATA + "/"
                + (nextData ? latest_state_id : "0"),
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

                    // A full fetch only writes storage here. The screen is rebuilt from storage in
                    // onComplete.
                    if (!nextData)
                        App.storage.setDataReplace(respond, "inventaris");
                    else
                        appendScreenContent(json);

                    // If 9 items come back, eof is set. If exactly 15 come back, another load-more
                    // is allowed, and it may return none.
                    adapter.isEof(json.getArraySize("array") < MAX_PERPAGE_DATA);
                } else
                    Toast.makeText(getActivity(), exception.errorCode + " - " + exception.errorMessage, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onComplete() {
                // Clearing the task reference here is what lets the next load-more start.
                jobTaskContent = null;
                adapter.isLoading(false);
                adapter.showPlaceHolder(false);

                // Full fetches refresh the screen only after the indicators are cleared, by
                // reading back what onFinished stored.
                if(!nextData)
                    updateScreenContent();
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

        // Stops a pending request when the fragment is destroyed.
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
        // When the app bar is collapsed, back expands it and scrolls to the top, and the press is
        // consumed. Otherwise false is returned so the caller handles back.
        if (isAppBarCollapsed)
            refocusFragment();

        return isAppBarCollapsed;
    }
}
