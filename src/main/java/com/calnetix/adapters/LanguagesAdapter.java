/*
 * Lists language codes as selectable rows, showing each in its own native name with a checked or
 * unchecked frame image. The selection starts from the saved preference read in the constructor
 * and changes when a row is tapped. The adapter keeps the selection itself and does not save it.
 * The owning activity is told through enableNext and reads the choice through getChosenLanguage.
 */
package com.calnetix.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnetix.R;
import com.calnetix.activities.ChooseLanguageActivity;
import com.calnetix.main.MainApplicationClass;
import com.calnetix.managers.PreferencesManager;
import com.calnetix.utility.FontManager;

import java.util.ArrayList;

public class LanguagesAdapter extends BaseAdapter {
    private ArrayList<String> languages;
    private ChooseLanguageActivity activity;
    /**
     * Code of the highlighted row; it may be null, and then no row is shown as checked.
     */
    private String chosenLanguage;

    public LanguagesAdapter(ChooseLanguageActivity activity, ArrayList<String> languages) {
        this.activity = activity;
        this.languages = languages;
        chosenLanguage = PreferencesManager.getChosenLanguage(activity);
    }

    @Override
    public int getCount() {
        return languages.size();
    }

    @Override
    public String getItem(int position) {
        return languages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Rows are recycled: a reused view already carries its ViewHolder in its tag, so only a
        // new view is inflated, has its child views looked up and gets its font set.
        View rowView = convertView;
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) MainApplicationClass.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.language_list_item, null);

            ViewHolder holder = new ViewHolder();
            holder.tvLanguage = (TextView) rowView.findViewById(R.id.tvLanguage);
            holder.ivFrame = (ImageView) rowView.findViewById(R.id.ivFrame);
            holder.viewGroup = (ViewGroup) rowView.findViewById(R.id.menu_item);

            holder.tvLanguage.setTypeface(FontManager.getInstance(activity).getLunchboxNormal());

            rowView.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) rowView.getTag();

        String language = getItem(position);
        // Part of the drawable name; it stays "unchecked" unless this row matches the chosen
        // language.
        String resSufix = "unchecked";

        holder.tvLanguage.setText(language);
        // The match ignores case, so a saved "EN" still marks the "en" row.
        if (chosenLanguage != null && chosenLanguage.equalsIgnoreCase(language)) {
            holder.tvLanguage.setTextColor(ContextCompat.getColor(activity, R.color.calnetixGreen));
            resSufix = "checked";
        } else {
            holder.tvLanguage.setTextColor(ContextCompat.getColor(activity, R.color.calnetixGrey));
        }

        // Known codes replace the raw code with the language's own name, while any other code
        // stays shown as given; the Spanish code checked here is "sp".
        if ("nl".equals(language)) {
            holder.tvLanguage.setText("Nederlands");
        } else if ("de".equals(language)) {
            holder.tvLanguage.setText("Deutsch");
        } else if ("fr".equals(language)) {
            holder.tvLanguage.setText("Français");
        } else if ("it".equals(language)) {
            holder.tvLanguage.setText("Italiano");
        } else if ("sp".equals(language)) {
            holder.tvLanguage.setText("Español");
        } else if ("en".equals(language)) {
            holder.tvLanguage.setText("English");
        }

        // The frame drawable is looked up by name, e.g. code "de" gives "de_checked" when chosen
        // and "de_unchecked" otherwise; an exception is only logged, so the row is still returned.
        try {
            holder.ivFrame.setImageResource(activity.getResources().getIdentifier(language + "_" + resSufix, "drawable", activity.getPackageName()));
        } catch (Exception e) {
            Log.w("LanguagesAdapter", "Image not found by resource name.");
        }

        // The listener is set again on every bind so a recycled row acts on its current position;
        // a tap stores the code, redraws all rows so only that one is green and checked, then
        // tells the activity a choice exists.
        holder.viewGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chosenLanguage = languages.get(position);
                notifyDataSetChanged();
                activity.enableNext();
            }
        });

        return rowView;
    }

    public String getChosenLanguage() {
        return chosenLanguage;
    }

    static class ViewHolder {
        public TextView tvLanguage;
        public ImageView ivFrame;
        public ViewGroup viewGroup;
    }
}
