/*
 * Feeds a RecyclerView from a list of cacheData rows, and each row's style picks its view: an
 * asset card bound from its JSON, a pulsing placeholder card, or a loading indicator built in
 * code. Callers drive state with showPlaceHolder before the first fetch and with isLoading around
 * each page fetch. Both set the loading flag, which the scroll listener installed by the
 * constructor checks before asking the OnScrollingListener for more. isEof stops further load
 * requests, and the same listener reports when the list reaches or leaves the top. The list
 * reference passed in is stored and changed in place.
 */
package id.go.garledor.simas.main.adapter;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.wang.avi.AVLoadingIndicatorView;

import id.go.garledor.simas.R;
import id.go.garledor.simas.utils.ContentJson;
import id.go.garledor.simas.utils.General;

import java.util.ArrayList;

public class ListBMNAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {

    /**
     * Values returned by getItemViewType. A cacheData row has style 0 unless set, so rows built
     * without setStyle bind as data cards.
     */
    public static int STYLE_DATA    = 0;
    public static int STYLE_LOADER  = 2;
    public static int STYLE_PLACEHOLDER  = 3;

    private ArrayList<cacheData>    mValues;
    private OnScrollingListener mOnScrollingListener;

    /**
     * Snapshots taken in onScrolled and read only there.
     */
    private int     lastVisibleItem, totalItemCount;
    /**
     * True while a page or the placeholders are pending; while it is set, scrolling never calls
     * onLoadMore.
     */
    private boolean loading = false;
    /**
     * How many rows the last visible row may sit from the end before more is requested.
     */
    private int     visibleThreshold = 5;
    /**
     * Once true, reaching the end no longer calls onLoadMore.
     */
    private boolean eof = false;
    /**
     * Last reported top state. It starts true, so the first report goes out only when the list
     * leaves the top.
     */
    private boolean ontop = true;

    /**
     * Index in mValues of the loader row, or -1 when none is shown.
     */
    private int item_loader_position = -1;

    private RecyclerView                recyclerView;

    public interface OnScrollingListener {
        void onLoadMore();
        void onScrollingToTop(boolean scroll);
    }

    public class DataItem extends RecyclerView.ViewHolder {
        TextView    lbNamaBarang, lbKodeBarang, lbMerk;
        ImageView   iconCheck;

        public DataItem(View view) {
            super(view);

            lbNamaBarang    = view.findViewById(R.id.lbNamaBarang);
            lbKodeBarang    = view.findViewById(R.id.lbKodeBarang);
            lbMerk          = view.findViewById(R.id.lbMerk);
            iconCheck       = view.findViewById(R.id.viewCheck);

        }

        @Override
        public String toString() {
            return super.toString();
        }
    }

    public class DataLoader extends RecyclerView.ViewHolder {
        public DataLoader(View view) {
            super(view);
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }

    public class DataPlaceholder extends RecyclerView.ViewHolder {
        public DataPlaceholder(View view) {
            super(view);
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }

    public void isEof(boolean param) {
        eof = param;
    }

    public boolean onLoading() {
        return loading;
    }

    /**
     * When param is true, appends a loader row and records its index, which is the list size
     * before the add. When false, removes the row at that recorded index and sends no change
     * notification here. If rows were inserted before the loader in the meantime, the recorded
     * index no longer points at it.
     */
    public void isLoading(boolean param) {
        loading = param;
        if (param) {
            item_loader_position = mValues.size();
            mValues.add(
                    new cacheData().setStyle(ListBMNAdapter.STYLE_LOADER)
            );
            // Posted, so the insert notification runs later on the UI thread rather than inside
            // the current call, such as a scroll callback.
            recyclerView.post(new Runnable() {
                public void run() {
                    notifyItemInserted(item_loader_position);
                }
            });
        }
        else {
            if (item_loader_position>=0) {
                mValues.remove(item_loader_position);
                item_loader_position = -1;
            }
        }
    }

    /**
     * True clears every row, adds five placeholder rows, starts the pulse and sets loading, so no
     * page is requested meanwhile. False strips placeholders from the head and stops the pulse.
     */
    public void showPlaceHolder(boolean param) {
        loading = param;
        if(param) {
            animateMe();
            mValues.clear();
            // Each insert goes at index 0; the five rows are identical, so their order does not
            // matter.
            for (int x=0; x<5; x++) {
                mValues.add(
                        0, new cacheData()
                                .setData(null)
                                .setStyle(STYLE_PLACEHOLDER)
                );
            }

            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        } else {
            // placeholders sit at the head of the list
            int x=0;
            // Checks the head at most five times. Each hit removes one placeholder and notifies a
            // removal at 0. If the head is a data row, the remaining passes see that same row and
            // remove nothing.
            while(x<5) {
                if(mValues.size() == 0) {
                    break;
                }

                if(mValues.get(0).getStyle() == STYLE_PLACEHOLDER) {
                    mValues.remove(0);
                    notifyItemRemoved(0);
                }

                x++;
            }

            recyclerView.clearAnimation();
        }
    }

    /**
     * The scroll listener is attached only if the view already has a LinearLayoutManager, so the
     * layout manager must be set before this adapter is built.
     */
    public ListBMNAdapter(ArrayList<cacheData> param, RecyclerView rv) {
        mValues = param;
        recyclerView = rv;

        if (rv.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                    // Example: with 20 rows and row 15 last visible, 20 <= 15 + 5, so more is
                    // requested. Every later scroll event repeats the request until loading is
                    // set.
                    if (!loading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                        if (mOnScrollingListener!=null && !eof) {
                            mOnScrollingListener.onLoadMore();
                        }
                    }

                    // "Top" means row 0 is both the first visible and the first fully visible row.
                    // Reports fire only when the state changes, and leaving the top is not
                    // reported while the list is empty.
                    if (mOnScrollingListener!=null) {
                        if (linearLayoutManager.findFirstVisibleItemPosition() == 0 && linearLayoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
                            if (!ontop) mOnScrollingListener.onScrollingToTop(true);
                            ontop = true;
                        }
                        else {
                            if (mValues.size()> 0) {
                                if (ontop) mOnScrollingListener.onScrollingToTop(false);
                                ontop = false;
                            }
                        }
                    }
                }
            });
        }

    }

    /**
     * Same top test as the scroll listener. The cast requires a LinearLayoutManager and throws
     * ClassCastException for another layout manager.
     */
    public boolean isFirstListPostion() {
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        return linearLayoutManager.findFirstVisibleItemPosition() == 0 && linearLayoutManager.findFirstCompletelyVisibleItemPosition() == 0;
    }

    @Override
    public int getItemViewType(int position) {
        // A null row is reported as a data row.
        if (mValues.get(position)!=null) return mValues.get(position).getStyle();
        return STYLE_DATA;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The loader view needs no layout file: a full-width RelativeLayout with 48dp bottom
        // padding centres a 36dp pulsing-dots indicator.
        if (viewType==STYLE_LOADER) {
            AVLoadingIndicatorView avLoadingIndicatorView = new AVLoadingIndicatorView(parent.getContext());
            RelativeLayout panelMain = new RelativeLayout(parent.getContext());
            panelMain.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            panelMain.setPadding(General.dpToPx(12), General.dpToPx(4), General.dpToPx(4), General.dpToPx(48));
            panelMain.setGravity(Gravity.CENTER);

            avLoadingIndicatorView.setLayoutParams(new LinearLayout.LayoutParams(
                    General.dpToPx(36), General.dpToPx(36)
            ));
            avLoadingIndicatorView.setIndicatorColor(ContextCompat.getColor(parent.getContext(), R.color.colorDarkGreen));
            avLoadingIndicatorView.setIndicator("BallPulseSyncIndicator");

            panelMain.addView(avLoadingIndicatorView);
            return new DataLoader(panelMain);
        }
        else if (viewType==STYLE_PLACEHOLDER) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_card_bmn_placeholder, parent, false);
            return new DataPlaceholder(view);
        }
        else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_card_bmn, parent, false);
            return new DataItem(view);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Only data cards are bound; loader and placeholder views show no row content. The code
        // label joins kode_barang and nup, e.g. "X / NUP-1".
        if (holder instanceof DataItem) {
            final ContentJson       row = mValues.get(position).getData();
            final DataItem          holderItem = (DataItem) holder;

            holderItem.lbNamaBarang.setText(row.getString("nama_barang"));
            holderItem.lbMerk.setText(row.getString("merk"));
            holderItem.lbKodeBarang.setText(row.getString("kode_barang")
                + " / " + "NUP-" + row.getString("nup"));

            // is_approved selects the double-check icon, otherwise the single check icon is shown.
            if (row.getBoolean("is_approved")) {
                holderItem.iconCheck.setImageResource(R.drawable.ic_baseline_done_all_24);
            } else {
                holderItem.iconCheck.setImageResource(R.drawable.ic_baseline_check_24);
            }

        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public void setOnScrollingListener(OnScrollingListener param) {
        mOnScrollingListener = param;
    }

    /**
     * Empty body, so nothing happens when a holder leaves the window.
     */
    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
    }

    //animate lines
    private void animateMe() {
        // Makes the whole RecyclerView pulse between 30% and full opacity, 1000 ms each way,
        // reversing without end until showPlaceHolder(false) clears it. Clearing first drops any
        // earlier pulse.
        recyclerView.clearAnimation();
        AlphaAnimation anim = new AlphaAnimation( 0.3f, 1.0f);
        anim.setDuration(1000);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.REVERSE);
        recyclerView.setAnimation(anim);
    }
}
