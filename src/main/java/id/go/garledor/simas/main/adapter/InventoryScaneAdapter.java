/*
 * Fills a RecyclerView with schedule cards taken from a caller-owned list of cacheData rows. The
 * style stored on each row decides whether it appears as a data card, an end-of-list loading
 * indicator or a blinking placeholder. The constructor hooks a scroll listener that requests the
 * next page near the bottom and reports changes between being at the top and away from it. A fetch
 * is expected to be wrapped in showPlaceHolder or isLoading calls, true then false, with isEof set
 * when nothing more remains; those calls maintain the loading flag that suppresses extra page
 * requests. Button taps on a card deliver its ContentJson to the registered click listeners.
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

public class InventoryScaneAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private OnItemClickListener mOnItemClickListener;
    private OnItemWithPositionClickListener mOnItemWithPositionClickListener;
    private OnScrollingListener mOnScrollingListener;
    /**
     * Set during a fetch or placeholder display; while true the scroll listener makes no new
     * onLoadMore request.
     */
    private boolean loading = false;
    /**
     * visibleThreshold gives the number of rows left before the end at which the next page is
     * requested; the other two are recomputed on each scroll.
     */
    private int lastVisibleItem,totalItemCount, visibleThreshold = 5;
    private boolean eof = false;
    /**
     * Initially true, so scroll events that remain at the top report nothing; only a change of
     * state calls onScrollingToTop.
     */
    private boolean ontop = true;
    /**
     * Position of the appended loader row, or -1 when there is none.
     */
    private int item_loader_position = -1;
    /**
     * Kept by reference, not copied: inserts and removals made here show up in the caller's list
     * too.
     */
    private ArrayList<cacheData> mValues;
    private RecyclerView recyclerView;
    /**
     * Values returned by cacheData.getStyle(): 0 data card, 2 loader, 3 placeholder.
     */
    public static int STYLE_DATA = 0;
    public static int STYLE_LOADER = 2;
    public static int STYLE_PLACEHOLDER = 3;

    public InventoryScaneAdapter(ArrayList<cacheData> items, RecyclerView recycler) {
        mValues = items;
        recyclerView = recycler;

        // The scroll listener is added only for a LinearLayoutManager or subclass that is already
        // attached to the recycler when the adapter is built; without it there are no page or top
        // callbacks.
        if(recyclerView.getLayoutManager() instanceof LinearLayoutManager){
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                    // Example: 30 rows, last visible position 25, and 30 <= 25 + 5, so the next
                    // page is requested; at position 24 nothing happens yet. Loading, eof or a
                    // missing listener each block the request.
                    if (!loading && totalItemCount <= (lastVisibleItem + visibleThreshold) && mOnScrollingListener != null && !eof) {
                        mOnScrollingListener.onLoadMore();
                    }
                    if(mOnScrollingListener != null){
                        // At the top only when row 0 is the first visible row and also fully
                        // visible; a first row cut off at the top counts as scrolled away.
                        if ( linearLayoutManager.findFirstVisibleItemPosition() == 0 && linearLayoutManager.findFirstCompletelyVisibleItemPosition() == 0){
                            if(!ontop) mOnScrollingListener.onScrollingToTop(true);
                            ontop = true;
                        }else{
                            // An empty list never reports leaving the top.
                            if(mValues.size() > 0){
                                if(ontop) mOnScrollingListener.onScrollingToTop(false);
                                ontop = false;
                            }
                        }
                    }
                }
            });
        }
    }
    public void isEof(boolean finish) {  this.eof = finish; }

    public boolean onLoading(){ return loading; }

    /**
     * On true a loader row goes to the end and its index is stored; on false the row at the stored
     * index is removed and the index resets to -1, so false with no loader shown changes nothing.
     */
    public void isLoading(boolean loading) {
        this.loading = loading;
        if(this.loading){
            item_loader_position = mValues.size();
            mValues.add(new cacheData().setStyle(STYLE_LOADER));
            notifyDataSetChanged();
        }else{
            if(item_loader_position >= 0){
                mValues.remove(item_loader_position);
                notifyItemRemoved(item_loader_position);
                item_loader_position = -1;
            }
        }
    }

    /**
     * On true the list is cleared and refilled with five placeholder rows, a blink starts, and
     * loading is set so paging stays off. On false loading is cleared and up to five placeholder
     * rows are taken from the front, each with notifyItemRemoved(0). Once row 0 is not a
     * placeholder no more rows are removed, and the blink is cleared.
     */
    public void showPlaceHolder(boolean animate){
        this.loading = animate;
        if(animate) {
            animateMe();
            mValues.clear();
            for (int i = 0; i < 5; i++) {
                mValues.add(0, new cacheData().setData(null).setStyle(STYLE_PLACEHOLDER));
            }
            notifyDataSetChanged();
        }else{
            for (int i = 0; i < 5; i++) {
                if (mValues.size() != 0){
                    if (mValues.get(0).getStyle() == STYLE_PLACEHOLDER){
                        mValues.remove(0);
                        notifyItemRemoved(0);}
                }
            }
            recyclerView.clearAnimation();
        }
    }

    /**
     * Repeats the scroll listener's top check on demand; the layout manager is cast without a
     * check, so it has to be a LinearLayoutManager.
     */
    public boolean isFirstListPostion() {
        boolean scrollStateOnTop = false;
        LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
        if( layoutManager.findFirstVisibleItemPosition() == 0 && layoutManager.findFirstCompletelyVisibleItemPosition() == 0){
            scrollStateOnTop = true;
        }
        return scrollStateOnTop;
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry is treated as style 0, a data card.
        return mValues.get(position) != null ? mValues.get(position).getStyle() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Loader built without a layout file: a 36dp pulsing indicator centred in a full-width
        // layout, with 48dp padding below it.
        if(viewType == STYLE_LOADER){
            AVLoadingIndicatorView loadingView = new AVLoadingIndicatorView(parent.getContext());
            RelativeLayout buttonLayout = new RelativeLayout(parent.getContext());
            buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            buttonLayout.setPadding(General.dpToPx(12),General.dpToPx(4),General.dpToPx(4),General.dpToPx(48));
            buttonLayout.setGravity(Gravity.CENTER);
            loadingView.setLayoutParams(new LinearLayout.LayoutParams(General.dpToPx(36), General.dpToPx(36)));
            loadingView.setIndicatorColor(ContextCompat.getColor(parent.getContext(), R.color.colorDarkGreen));
            loadingView.setIndicator("BallPulseSyncIndicator");

            buttonLayout.addView(loadingView);
            return new DataLoader(buttonLayout);
        }else if(viewType == STYLE_PLACEHOLDER){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_card_schedule_placeholder, parent, false);
            return new DataPlaceholder(view);
        }else{
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_card_schedule, parent, false);
            final DataItem dataItem = new DataItem(view);
            setupClickableViews(dataItem);
            return dataItem;
        }
    }

    private void setupClickableViews(final RecyclerView.ViewHolder holder) {
        if (holder instanceof DataItem) {
            final DataItem viewHolder = (DataItem) holder;
            viewHolder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is taken when the tap happens, so the current row is used even
                    // after moves; NO_POSITION, as while a removal is pending, is skipped. If both
                    // listeners are set, both are called.
                    int position = viewHolder.getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) return;
                    if (mOnItemClickListener != null)
                        mOnItemClickListener.onClick(mValues.get(position).getData());
                    if (mOnItemWithPositionClickListener != null)
                        mOnItemWithPositionClickListener.onClick(mValues.get(position).getData(), position);
                }
            });
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Loader and placeholder holders carry no data, so only data cards are filled.
        if (holder instanceof DataItem) {
            ContentJson item = mValues.get(position).getData();
            DataItem viewHolder = (DataItem) holder;
            viewHolder.lbTitle.setText( item.getString("info_kegiatan"));
            viewHolder.lbTanggal.setText( item.getString("periode"));
            viewHolder.lbResultMe.setText( item.getString("counter_me"));
            viewHolder.lbResultGlobal.setText( item.getString("counter_global"));
            viewHolder.lbStatus.setText( item.getString("status"));
            // The row's colour string is parsed by Color.parseColor to tint the status label, with
            // "#999999" passed as the second getString argument.
            viewHolder.lbStatus.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(item.getString("color","#999999"))));
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
    }

    @Override
    public int getItemCount() { return mValues.size(); }

    /**
     * The two setOnItemClickListener overloads differ by listener type and fill separate fields,
     * so either or both can be set.
     */
    public void setOnItemClickListener(OnItemClickListener listener) { mOnItemClickListener = listener; }

    public void setOnItemClickListener(OnItemWithPositionClickListener listener) { mOnItemWithPositionClickListener = listener; }

    public void setOnScrollingListener(OnScrollingListener listener){ mOnScrollingListener = listener; }

    public interface OnItemClickListener {
        void onClick(ContentJson data);
    }
    public interface OnItemWithPositionClickListener {
        void onClick(ContentJson data, int position);
    }
    public interface OnScrollingListener{
        void onLoadMore();
        void onScrollingToTop(boolean top);
    }

    /**
     * Holders for the loader and placeholder rows, which carry no data.
     */
    public class DataLoader extends RecyclerView.ViewHolder { public DataLoader(View view) { super(view); } @Override public String toString() { return super.toString(); } }
    public class DataPlaceholder extends RecyclerView.ViewHolder { public DataPlaceholder(View view) { super(view); } @Override public String toString() { return super.toString(); } }

    /**
     * The card's child views are found once at creation, so onBindViewHolder only sets text and
     * tint.
     */
    public class DataItem extends RecyclerView.ViewHolder {
        View viewCard;
        TextView lbTitle,lbTanggal, lbStatus, lbResultMe, lbResultGlobal;
        View button;

        public DataItem(View view) {
            super(view);
            viewCard = itemView.findViewById(R.id.viewCard);
            lbTitle = itemView.findViewById(R.id.lbNamaSchedule);
            lbTanggal = itemView.findViewById(R.id.lbTanggal);
            lbStatus = itemView.findViewById(R.id.lbStatus);
            lbResultMe = itemView.findViewById(R.id.lbResultMe);
            lbResultGlobal = itemView.findViewById(R.id.lbResultGlobal);
            button = itemView.findViewById(R.id.btnInventaris);

        }

        @Override
        public String toString() { return super.toString(); }
    }

    /**
     * Any earlier blink is cleared, then opacity runs 0.3 to 1 in 1000 ms and reverses, endlessly,
     * so a full dim-bright-dim cycle is 2 s.
     */
    private void animateMe(){
        recyclerView.clearAnimation();
        AlphaAnimation anim = new AlphaAnimation(0.3f, 1f);
        anim.setDuration(1000); //You can manage the time of the blink with this parameter
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.REVERSE);
        recyclerView.setAnimation(anim);
    }

}
