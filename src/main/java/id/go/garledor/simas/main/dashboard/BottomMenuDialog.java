/*
 * Builds a bottom sheet menu from the JSON string in the "data" argument, one button per entry of
 * its "array" list. A tap reports the entry to the parent fragment, which must implement
 * OnBottomMenuSelectedCallback. Entries flagged "is_active" are drawn bold in the primary color,
 * and tapping them only closes the sheet.
 */
package id.go.garledor.simas.main.dashboard;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import id.go.garledor.simas.R;
import id.go.garledor.simas.utils.ContentJson;

import java.util.concurrent.CancellationException;

public class BottomMenuDialog extends BottomSheetDialogFragment {

    public interface OnBottomMenuSelectedCallback {
        void onMenuSelected(ContentJson content);
    }

    private OnBottomMenuSelectedCallback callback;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // The parent fragment must implement the callback; a failing cast is rethrown as a
            // CancellationException.
            this.callback = (OnBottomMenuSelectedCallback) getParentFragment();
        } catch (ClassCastException exception) {
            throw new CancellationException("Calling fragment must implement Callback interface");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup mainView = (ViewGroup) inflater.inflate(
                R.layout.bottom_sheet_menu, container, false);
        ContentJson data = new ContentJson(getArguments().getString("data", ""));
        // Clears any children declared in the layout, so only the generated rows remain.
        mainView.removeAllViews();

        for(ContentJson content : data.getList("array")){
            View item_view = inflater.inflate(R.layout.item_bottom_sheet_menu, mainView, false);
            TextView btnMenu = item_view.findViewById(R.id.btnMenu);
            btnMenu.setText(content.getString("value"));
            btnMenu.setOnClickListener(v -> {
                // Tapping the already active entry closes the menu without notifying the parent.
                if(content.has("is_active") && content.getBoolean("is_active")){
                    dismiss();
                }else{
                    this.callback.onMenuSelected(content);
                    dismiss();
                }
            });
            // An active entry's primary color is applied afterwards, so it overrides any "color"
            // value.
            if(content.has("color")) btnMenu.setTextColor(content.getInt("color"));
            if(content.has("is_active") && content.getBoolean("is_active")){
                btnMenu.setTextColor(ContextCompat.getColor(getContext(), R.color.primary));
                btnMenu.setTypeface(null, Typeface.BOLD);
            }
            mainView.addView(item_view);
        }

        return mainView;
    }

}
