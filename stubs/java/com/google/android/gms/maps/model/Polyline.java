// Stand-in for the Google Maps SDK (com.google.android.gms.maps.model.Polyline), which no registry
// serves: a line the stand-in GoogleMap holds until it is removed or the map is cleared.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {
	private final PolylineOptions options;
	private final List<Polyline> owner;

	/**
	 * owner is the map's list of lines, which remove() takes this line out of.
	 */
	public Polyline(PolylineOptions options, List<Polyline> owner) {
		this.options = options;
		this.owner = owner;
	}

	public void remove() {
		owner.remove(this);
	}
}
