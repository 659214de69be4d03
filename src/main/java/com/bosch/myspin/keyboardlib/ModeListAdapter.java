/*
 * Shows a fixed list of three modes, with values 1, 2 and 4, and marks the mode passed to the
 * constructor as selected. Each row turns its mode value into a formatted label string. It reports
 * a click on a row to the listener as that row's mode value. The mode values also serve as the
 * stable row ids.
 */
package com.bosch.myspin.keyboardlib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bosch.myspin.connectedcommon.scroll.ItemViewHolder;
import com.bosch.myspin.connectedcommon.scroll.adapter.BaseItemAdapter;
import com.bosch.myspin.connectedcommon.scroll.adapter.ItemClickListener;

import java.util.ArrayList;

public class ModeListAdapter extends BaseItemAdapter {

    /**
     * Compared with each bound mode to set the row's selected state; it does not change after
     * construction.
     */
    private int selectedMode;

    public ModeListAdapter(ItemClickListener<Integer> itemClickListener, int selectedMode) {
        super(itemClickListener);
        this.selectedMode = selectedMode;
        // Replaces any list the base class set up, so the adapter always holds exactly these three
        // modes in this order.
        items = new ArrayList<>();
        ((ArrayList<Integer>)items).add(1);
        ((ArrayList<Integer>)items).add(2);
        ((ArrayList<Integer>)items).add(4);
    }
    @Override
    public long getItemId(int position) {
        // The mode value is the row id (1, 2 or 4), so ids stay unique and stable.
        return ((ArrayList<Integer>)items).get(position);
    }

    @Override
    public ItemViewHolder<Integer, Integer> onCreateViewHolder(ViewGroup viewGroup, int i) {

            return new ModeViewHolder(LayoutInflater.from(viewGroup.getContext())
                    .inflate(AppResources.Layouts.MODE_ITEM, viewGroup, false));

    }

    private class ModeViewHolder extends ItemViewHolder<Integer, Integer> {

        private TextView textView;
        private int mode;

        private ModeViewHolder(View itemView) {

            super(itemView);
            // Each inflated row gets a freshly generated id, so no two rows share an id.
            itemView.setId(View.generateViewId());

            // set the size of the item's view
            float scale = DisplayUtils.getScale();
            // The row height is the scale value truncated to an int.
            itemView.getLayoutParams().height = (int)scale;

            itemView.setFocusable(true);

            itemView.setOnClickListener(this);

            textView = (TextView) itemView.findViewById(AppResources.Ids.MODE_TEXT);
        }

        @Override
        public void bindItem(Context context, Integer mode, ItemClickListener<Integer> listener) {

            // The listener and mode are stored per bind, so onClick reports whichever mode was
            // bound last.
            this.listener = listener;

            this.mode = mode;

            // Modes other than 1, 2 and 4 match no case and leave this empty string as the label.
            String result = "";

            TextFormatter formatter = TextFormatter.getInstance();

            switch (this.mode) {
                case 1:
                    result = formatter.format(context.getString(AppResources.Strings.MODE_ONE));
                    break;
                case 2:
                    result = formatter.format(context.getString(AppResources.Strings.MODE_TWO));
                    break;
                case 4:
                    result = formatter.format(context.getString(AppResources.Strings.MODE_FOUR));
                    break;
            }
            textView.setText(result);

            // The Integer parameter is unboxed here, so the comparison is by value; binding mode 2
            // with selectedMode 2 marks that row selected.
            itemView.setSelected(mode == selectedMode);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onItemClicked(mode);
            }
        }
    }
}
