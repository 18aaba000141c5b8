/*
 * Lists removal-request cards in a RecyclerView from a cacheData list, choosing per row between a
 * data card, a placeholder card and a loading indicator built in code. A caller shows placeholders
 * with showPlaceHolder before the first fetch, then wraps each page fetch in isLoading. The
 * loading flag that both set is checked by the constructor's scroll listener before it calls
 * onLoadMore. A tap on a card's button goes through setupClickableViews to up to two click
 * listeners. The scroll listener also reports when the top row comes into or leaves full view.
 */
package id.go.garledor.simas.main.adapter;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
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

public class PenghapusanAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {

    /**
     * View-type codes returned by getItemViewType. A row whose style was never set has 0 and binds
     * as a data card.
     */
    public static int STYLE_DATA    = 0;
    public static int STYLE_LOADER  = 2;
    public static int STYLE_PLACEHOLDER  = 3;

    private ArrayList<cacheData>        mValues;
    /**
     * Listener for the row's data alone, set by one setOnItemClickListener overload.
     */
    private OnItemClickListener         mOnItemClickListener;
    /**
     * Listener for the row's data plus its adapter position, set by the other overload.
     */
    private OnItemWithPositionClickListener         mOnItemWithPositionClickListener;
    private OnScrollingListener         mOnScrollingListener;

    /**
     * Written on each scroll event and read only in that handler.
     */
    private int     lastVisibleItem, totalItemCount;
    /**
     * Set by isLoading and showPlaceHolder; while true, no load-more request is sent.
     */
    private boolean loading = false;
    /**
     * Rows from the end at which the next page is requested.
     */
    private int     visibleThreshold = 5;
    /**
     * When true, reaching the end sends no more load requests.
     */
    private boolean eof = false;
    /**
     * Starts true, so no "at top" report is sent until the list has first left the top.
     */
    private boolean ontop = true;

    /**
     * Recorded index of the loader row, or -1 when no loader is present.
     */
    private int item_loader_position = -1;

    private RecyclerView                recyclerView;

    public interface OnScrollingListener {
        void onLoadMore();
        void onScrollingToTop(boolean scroll);
    }
    public interface OnItemClickListener {
        void onClick(ContentJson param);
    }
    public interface OnItemWithPositionClickListener {
        void onClick(ContentJson param, int position);
    }

    public class DataItem extends RecyclerView.ViewHolder {
        TextView    lbTitle, lbStatus, lbResultMe, lbTanggal;
        View         viewCard, button;

        public DataItem(View view) {
            super(view);
            viewCard        = view.findViewById(R.id.viewCard);
            lbTitle         = view.findViewById(R.id.lbNamaSchedule);
            lbStatus        = view.findViewById(R.id.lbStatus);
            lbResultMe      = view.findViewById(R.id.lbResultMe);
            lbTanggal       = view.findViewById(R.id.lbTanggal);
            button          = view.findViewById(R.id.btnInventaris);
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
     * True appends a loader row at the current end and records its index. False removes the row at
     * that index without notifying the adapter here, so the index is right only if nothing was
     * inserted before the loader in between.
     */
    public void isLoading(boolean param) {
        loading = param;
        if (param) {
            item_loader_position = mValues.size();
            mValues.add(
                    new cacheData().setStyle(PenghapusanAdapter.STYLE_LOADER)
            );
            // The insert notification is posted to run on a later UI-thread pass instead of inside
            // the current call.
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
     * True replaces all rows with five placeholders, starts the pulse and holds loading so
     * scrolling cannot trigger a fetch. False removes placeholders from the head and clears the
     * pulse.
     */
    public void showPlaceHolder(boolean param) {
        loading = param;
        if(param) {
            animateMe();
            mValues.clear();
            // Five identical rows, each inserted at 0.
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
            // Looks at the head up to five times, removing and notifying one placeholder per hit.
            // Once a non-placeholder is at the head, the remaining passes do nothing.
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
     * The scroll listener is added only when the view already has a LinearLayoutManager, so set
     * the layout manager before building the adapter.
     */
    public PenghapusanAdapter(ArrayList<cacheData> param, RecyclerView rv) {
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
                    // Example: 12 rows with row 7 last visible gives 12 <= 7 + 5, which triggers
                    // onLoadMore. The request repeats on every scroll event until loading becomes
                    // true.
                    if (!loading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                        if (mOnScrollingListener!=null && !eof) {
                            mOnScrollingListener.onLoadMore();
                        }
                    }

                    // The top test needs row 0 to be both first visible and fully visible. Each
                    // report is sent only on a change of state, and leaving the top is ignored
                    // while the list is empty.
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
     * Uses the same top test as the scroll listener; any layout manager other than
     * LinearLayoutManager makes the cast throw.
     */
    public boolean isFirstListPostion() {
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        return linearLayoutManager.findFirstVisibleItemPosition() == 0 && linearLayoutManager.findFirstCompletelyVisibleItemPosition() == 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Null rows count as data rows.
        if (mValues.get(position)!=null) return mValues.get(position).getStyle();
        return STYLE_DATA;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Built in code as a full-width RelativeLayout with 48dp bottom padding, centring a 36dp
        // pulsing-dots indicator.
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
                    .inflate(R.layout.item_card_requestpenghapusan_placeholder, parent, false);
            return new DataPlaceholder(view);
        }
        else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_card_requestpenghapusan, parent, false);
            // Click wiring is done once per holder at creation, not on every bind, and the
            // listener looks up the position when tapped.
            DataItem dataitem = new DataItem(view);
            setupClickableViews(dataitem);
            return dataitem;
        }
    }

    /**
     * Only DataItem holders get a handler, and only on their button view, not the whole card.
     */
    private void setupClickableViews(final RecyclerView.ViewHolder viewHolder) {

        if (viewHolder instanceof DataItem) {
            final DataItem holder = (DataItem) viewHolder;
            holder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time so it matches the current list.
                    // NO_POSITION, returned while the holder is out of sync with the adapter,
                    // makes the tap do nothing.
                    int position = holder.getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) return;
                    if (mOnItemClickListener!=null) {
                        mOnItemClickListener.onClick(mValues.get(position).getData());
                    }
                    // Runs after the data-only listener if both are set, so one tap can reach two
                    // listeners.
                    if (mOnItemWithPositionClickListener!=null)
                        mOnItemWithPositionClickListener.onClick(mValues.get(position).getData(), position);
                }
            });
        }

    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Only data cards are bound; the card shows info_kegiatan, counter_me, status and
        // created_at as plain text.
        if (holder instanceof DataItem) {
            final ContentJson       row = mValues.get(position).getData();
            final DataItem          holderItem = (DataItem) holder;

            holderItem.lbTitle.setText(row.getString("info_kegiatan"));
            holderItem.lbResultMe.setText(row.getString("counter_me"));
            holderItem.lbStatus.setText(row.getString("status"));
            holderItem.lbTanggal.setText(row.getString("created_at"));

            // Tints the status label with the row's "color" string, falling back to "#999999" when
            // it is absent. Color.parseColor throws IllegalArgumentException on an unparsable
            // value.
            holderItem.lbStatus.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(
                row.getString("color", "#999999")
            )));

        }
    }

    /**
     * Counts every row, including a loader row and any placeholders.
     */
    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * The overload is chosen by the listener type, and each stores into its own field. The button
     * tap calls both.
     */
    public void setOnItemClickListener(OnItemClickListener param) {
        mOnItemClickListener = param;
    }

    public void setOnItemClickListener(OnItemWithPositionClickListener param) {
        mOnItemWithPositionClickListener = param;
    }

    /**
     * Without this listener, scrolling sends neither load-more requests nor top reports.
     */
    public void setOnScrollingListener(OnScrollingListener param) {
        mOnScrollingListener = param;
    }

    /**
     * Holders leaving the window trigger no work.
     */
    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
    }

    //animate lines
    private void animateMe() {
        // Pulses the whole RecyclerView from 30% to full opacity and back, 1000 ms each way,
        // without end. The pulse runs until showPlaceHolder(false) clears it; clearing first stops
        // any pulse already running.
        recyclerView.clearAnimation();
        AlphaAnimation anim = new AlphaAnimation( 0.3f, 1.0f);
        anim.setDuration(1000);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.REVERSE);
        recyclerView.setAnimation(anim);
    }
}
