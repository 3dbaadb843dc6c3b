/*
 * LinearLayout that inflates its own content: a list of seven fixed menu rows built from string
 * resources. When a row is tapped, its position goes to the registered
 * IMenuSelectionChangeListener. Both constructors inflate menu_list into this layout and then fill
 * the list, so the listener can only be set after construction; taps that come before that are
 * ignored.
 */
package com.calnetix.activities;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melletix.interfaces.IMenuSelectionChangeListener;
import com.calnetix.R;

public class OptionMenuLinearLayout extends LinearLayout
{

	/**
	 * Null until setSelectionChangeListener is called; while it is null, taps do nothing.
	 */
	private IMenuSelectionChangeListener menuChangeListener = null;

	public OptionMenuLinearLayout(Context context)
	{
		super(context);
		// Inflating with this layout as the root attaches the content, so findViewById in
		// setDataSource can find the list.
		View.inflate(context, R.layout.menu_list, this);
		setDataSource();
		setListeners();
	}

	public OptionMenuLinearLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		View.inflate(context, R.layout.menu_list, this);
		setDataSource();
		setListeners();
	}

	public void setSelectionChangeListener(IMenuSelectionChangeListener _menuChangeListener)
	{
		this.menuChangeListener = _menuChangeListener;
	}

	private void setListeners()
	{

	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect)
	{
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
	}

	// Get data to fill listview
	private void setDataSource()
	{
		// The order of the add calls sets the positions reported to the listener, from 0 for the
		// first entry to 6 for the last.
		ListView menuListView = (ListView) findViewById(R.id.listOfOptions);
		SimpleAdapter adapter = new SimpleAdapter(getContext());
		adapter.add(new SampleItem(getResources().getString(R.string.option_row_mijn_calnetix), false));
		adapter.add(new SampleItem(getResources().getString(R.string.option_row_kaart), true));
		adapter.add(new SampleItem(getResources().getString(R.string.option_row_avonturen), false));
		adapter.add(new SampleItem(getResources().getString(R.string.option_row_opdrachten), true));
		adapter.add(new SampleItem(getResources().getString(R.string.option_row_beloningen), true));
		adapter.add(new SampleItem(getResources().getString(R.string.option_row_instellingen), false));
		adapter.add(new SampleItem(getResources().getString(R.string.option_row_help), false));
		menuListView.setAdapter(adapter);

		menuListView.setOnItemClickListener(new ListView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// position is the row index; for example, tapping the third row sends 2.
				if (menuChangeListener != null) menuChangeListener.onMenuSelectionChange(position);
			}
		});

	}

	/**
	 * tag is the row title. The icon fields are set only by the four-argument constructor and stay
	 * 0 when the two-argument one is used.
	 */
	private class SampleItem
	{
		public String tag;
		public int iconRes;
		public int iconDisabledRes;
		public boolean allowDisabled;

		public SampleItem(String tag, int iconRes, int iconDisabledRes, boolean allowDisabled)
		{
			this.tag = tag;
			this.iconRes = iconRes;
			this.iconDisabledRes = iconDisabledRes;
			this.allowDisabled = allowDisabled;

		}

		public SampleItem(String tag, boolean allowDisabled)
		{
			this.tag = tag;
			this.allowDisabled = allowDisabled;

		}
	}

	/**
	 * Reuses convertView when given; each row shows its item's title and toggles its delimiter;
	 * the items carry no icon, so the row keeps the icon of its layout.
	 */
	public class SimpleAdapter extends ArrayAdapter<SampleItem>
	{

		public SimpleAdapter(Context context)
		{
			// Passes resource id 0 because getView inflates the rows itself.
			super(context, 0);
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.menu_row, null);
			}

			LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.llRowView);
			ImageView icon = (ImageView) convertView.findViewById(R.id.row_icon);
			TextView title = (TextView) convertView.findViewById(R.id.row_title);
			ImageView iconDetails = (ImageView) convertView.findViewById(R.id.row_icon_details);
			ImageView rowDelimiter = (ImageView) convertView.findViewById(R.id.row_delimiter);

			title.setText(getItem(position).tag);

			// hide the delimiter below the last row
			int rowCount = getCount();
			// With seven items, position 6 hides the delimiter. The else branch is needed because
			// a reused view may still have its delimiter hidden.
			if (position == rowCount - 1)
			{
				rowDelimiter.setVisibility(View.INVISIBLE);
			}
			else
			{
				rowDelimiter.setVisibility(View.VISIBLE);
			}

			return convertView;
		}

	}


}
