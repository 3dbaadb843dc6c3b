package com.calnetix.entities;

import java.io.Serializable;

/**
 * One point of the route being drawn, with its location type (arrow or waypoint, see
 * TreasureLocation).
 */
public class MapPointItem implements Serializable {

	private static final long serialVersionUID = 1L;
	private SerializableLocation point;
	/**
	 * A type code from TreasureLocation, not checked here.
	 */
	private int locationType;

	public MapPointItem(SerializableLocation point, int locationType) {
		this.point = point;
		this.locationType = locationType;
	}

	public SerializableLocation getPoint() {
		return point;
	}

	public int getLocationType() {
		return locationType;
	}
}
