package com.calnetix.directions;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * A walking route from the directions service: its steps as Segments, the points along it and
 * its length in metres.
 */
public class Route 
{
	private ArrayList<Segment> segments = new ArrayList<Segment>();
	private ArrayList<LatLng> latLngPoints = new ArrayList<LatLng>();
	/**
	 * Sum of the legs' distances in metres. It stays 0 until set.
	 */
	private int length;
	
	public void addSegment(Segment segment)
	{
		segments.add(segment);
	}
	
	public void addPoint(LatLng point)
	{
		latLngPoints.add(point);
	}
	
	/**
	 * The live list, so callers may remove points from the route.
	 */
	public ArrayList<LatLng> getLatLngPoints()
	{
		return latLngPoints;
	}
	
	public void setLength(int length)
	{
		this.length = length;
	}
	
	@Override
	public String toString()
	{
		return "Route: " + segments.size() + " segments, " + latLngPoints.size() + " points, " + length + " m";
	}
}
