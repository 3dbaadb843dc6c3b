package com.calnetix.entities;

import android.content.IntentFilter;

import com.calnetix.activities.WaitingActivity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Carries the broadcast actions a waiting screen listens for: positive ones end it with success,
 * negative ones with failure. Kept as plain strings so it can travel in a Bundle.
 */
public class FilterTransporter implements Serializable {

	private static final long serialVersionUID = 1L;
	private ArrayList<String> positiveFilters = new ArrayList<String>();
	private ArrayList<String> negativeFilters = new ArrayList<String>();

	public void addPositiveFilter(String filter) {
		positiveFilters.add(filter);
	}

	public void addNegativeFilter(String filter) {
		negativeFilters.add(filter);
	}

	/**
	 * Every positive and negative action, plus the progress and forced-close actions the waiting
	 * receiver also handles.
	 */
	public IntentFilter getIntentFilter() {
		IntentFilter filter = new IntentFilter();
		for (String action : positiveFilters) {
			filter.addAction(action);
		}
		for (String action : negativeFilters) {
			filter.addAction(action);
		}
		// Always added, whatever was registered, so the receiver also gets progress and close
		// broadcasts.
		filter.addAction(WaitingActivity.PERCENTAGE_CHANGED);
		filter.addAction(WaitingActivity.CLOSE_ACTIVITY);
		return filter;
	}

	/**
	 * Exact string match. An action in neither list is false for both checks.
	 */
	public boolean isPositiveFilter(String filter) {
		return positiveFilters.contains(filter);
	}

	public boolean isNegativeFilter(String filter) {
		return negativeFilters.contains(filter);
	}
}
