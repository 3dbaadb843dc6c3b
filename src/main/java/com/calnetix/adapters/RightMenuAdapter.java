/*
 * Supplies rows of text labels, each with a checkmark image that reflects a selected flag kept per
 * position in a map. Callers set the flags with setItemSelectionState, and getView reads them when
 * a row is drawn. Selected rows show green text and the pushed checkmark. Other rows show the
 * default menu color and the active checkmark.
 */
package com.calnetix.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnetix.R;
import com.calnetix.main.MainApplicationClass;
import com.calnetix.utility.FontManager;

import java.util.ArrayList;
import java.util.HashMap;

public class RightMenuAdapter extends BaseAdapter {

    private ArrayList<String> items;

    // There is this type of selection state for each item
    // key: the position in the list and value: if it's checked or not
    private HashMap<Integer, Boolean> hmSelectionStates = new HashMap<Integer, Boolean>();

    public RightMenuAdapter(ArrayList<String> items) {
        this.items = items;
    }

    /**
     * Stores or overwrites the flag for one position; it does not call notifyDataSetChanged, so
     * the new state appears only when that row is next drawn.
     */
    public void setItemSelectionState(int position, boolean isSelected) {
        hmSelectionStates.put(position, isSelected);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // New views are inflated along with a holder; recycled ones reuse the holder already in
        // their tag.
        View rowView = convertView;
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) MainApplicationClass.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.right_menu_item, null);

            // Set up the menu items holder
            ViewHolder holder = new ViewHolder();
            holder.textView = (TextView) rowView.findViewById(R.id.right_menu_item_txt);
            holder.imgView = (ImageView) rowView.findViewById(R.id.right_menu_img);
            rowView.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) rowView.getTag();

        holder.textView.setText(items.get(position));

        FontManager.setFontStyle(holder.textView, Typeface.NORMAL);

        // The map value is unboxed directly, so every position that is drawn must have had a flag
        // set first; a missing key raises a NullPointerException here.
        boolean isSelected = hmSelectionStates.get(position);
        if (isSelected) {
            holder.textView.setTextColor(MainApplicationClass.getAppContext().getResources().getColor(R.color.calnetixGreen));
            holder.imgView.setImageResource(R.drawable.input_checkmark_pushed);
        } else {
            holder.textView.setTextColor(MainApplicationClass.getAppContext().getResources().getColor(R.color.menuRightItemFontColor));
            holder.imgView.setImageResource(R.drawable.input_checkmark_active);
        }

        return rowView;
    }

    static class ViewHolder {
        public TextView textView;
        public ImageView imgView;
    }
}
