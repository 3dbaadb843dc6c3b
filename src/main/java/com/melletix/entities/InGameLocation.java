/*
 * Copies an Android Location through its copy constructor and adds the Serializable marker.
 */
package com.melletix.entities;

import android.location.Location;

import java.io.Serializable;

public class InGameLocation extends Location implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public InGameLocation(Location l) {
		super(l);
	}
}
