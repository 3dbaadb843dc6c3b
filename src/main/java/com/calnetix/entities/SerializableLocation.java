package com.calnetix.entities;

import java.io.Serializable;

/**
 * A latitude/longitude pair that can be saved with a draft hunt.
 */
public class SerializableLocation implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Plain doubles in degrees, with no range check.
	 */
	public double latitude;
	public double longitude;

	public SerializableLocation(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
