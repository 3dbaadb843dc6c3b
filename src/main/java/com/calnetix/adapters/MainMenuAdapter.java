/*
 * Supplies the main menu rows, each showing a MainMenuItem title in the normal font style. Rows
 * are inflated once and then reused through a ViewHolder kept in the view's tag. The first four
 * positions each get their own background selector and text color selector, so the order of the
 * list decides which look each row gets.
 */
package com.calnetix.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calnetix.R;
import com.calnetix.entities.MainMenuItem;
import com.calnetix.main.MainApplicationClass;
import com.calnetix.utility.FontManager;

import java.util.ArrayList;

public class MainMenuAdapter extends BaseAdapter {

    /**
     * Backing list, used as passed in; its order maps onto the fixed per-position styles in
     * getView.
     */
    private ArrayList<MainMenuItem> items;

    public MainMenuAdapter(ArrayList<MainMenuItem> items) {
        this.items = items;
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
        // Only a fresh view is inflated and has its children looked up; a recycled one already
        // holds its ViewHolder in the tag.
        View rowView = convertView;
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) MainApplicationClass.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.main_menu_item, null);

            // Set up the menu items holder
            ViewHolder holder = new ViewHolder();
            holder.textView = (TextView) rowView.findViewById(R.id.menu_item_text);
            holder.viewGroup = (ViewGroup) rowView.findViewById(R.id.menu_item);
            rowView.setTag(holder);
        }


        ViewHolder holder = (ViewHolder) rowView.getTag();
        MainMenuItem item = (MainMenuItem) getItem(position);

        holder.textView.setText(items.get(position).getItemTitle());

        // The font style is applied on every bind, not only when the row is inflated.
        FontManager.setFontStyle(holder.textView, Typeface.NORMAL);

        // Styles are chosen by position, not by item: index 0 gets the maps look, 1 adventures, 2
        // settings and 3 help; rows at index 4 or beyond get no background or color set here.
        if (position == 0) {
            holder.viewGroup.setBackgroundResource(R.drawable.maps_list_item_selector);
            // A color state list lets the text color follow the row's pressed or selected state,
            // in step with the background selector.
            holder.textView.setTextColor(MainApplicationClass.getAppContext().getResources().getColorStateList(R.color.maps_list_item_text_color_selector));
        } else if (position == 1) {
            holder.viewGroup.setBackgroundResource(R.drawable.adventures_list_item_selector);
            holder.textView.setTextColor(MainApplicationClass.getAppContext().getResources().getColorStateList(R.color.adventures_list_item_text_color_selector));
        } else if (position == 2) {
            holder.viewGroup.setBackgroundResource(R.drawable.settings_list_item_selector);
            holder.textView.setTextColor(MainApplicationClass.getAppContext().getResources().getColorStateList(R.color.settings_list_item_text_color_selector));
        } else if (position == 3) {
            holder.viewGroup.setBackgroundResource(R.drawable.help_list_item_selector);
            holder.textView.setTextColor(MainApplicationClass.getAppContext().getResources().getColorStateList(R.color.help_list_item_text_color_selector));
        }

        return rowView;
    }

    static class ViewHolder {
        public TextView textView;
        public ViewGroup viewGroup;
    }
}
