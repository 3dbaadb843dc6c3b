// Stand-in for the Google Maps SDK (com.google.android.gms.maps.model.Marker), which no registry
// serves: a marker placed on the stand-in GoogleMap. It keeps what it was given; nothing draws it.
// getTitle and isDraggable let tests read a marker; setPosition is how the map moves a dragged one.
package com.google.android.gms.maps.model;

public final class Marker {
	private LatLng position;
	private final String title;
	private BitmapDescriptor icon;
	private final boolean draggable;
	private Object tag;

	public Marker(MarkerOptions options) {
		this.position = options.position;
		this.title = options.title;
		this.icon = options.icon;
		this.draggable = options.draggable;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public String getTitle() {
		return title;
	}

	public boolean isDraggable() {
		return draggable;
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
	}

	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}
}
