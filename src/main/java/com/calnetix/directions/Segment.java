/*
 * Holds one step of a route: an instruction text, a map point, an integer length and a double
 * distance, with plain accessors.
 */
package com.calnetix.directions;

import com.google.android.gms.maps.model.LatLng;

public class Segment 
{
	private String instruction;
	private LatLng latLngPoint;
	private int length; 
	private double distance;
	
	public void setInstruction(String instruction) 
	{
		this.instruction = instruction;
	}
	
	public String getInstruction()
	{
		return instruction;
		
	}
	
	public void setLatLngPoint(LatLng latLngPoint)
	{
		this.latLngPoint = latLngPoint;
	}
	
	public LatLng getLatLngPoint()
	{
		return latLngPoint;
	}
	
	/**
	 * Returns a separate Segment with new LatLng and String objects; both the point and the
	 * instruction must be set, since a null in either throws a NullPointerException here.
	 */
	public Segment copy(){
		Segment segment = new Segment();
		segment.latLngPoint = new LatLng(this.latLngPoint.latitude, this.latLngPoint.longitude);
		segment.instruction = new String(this.instruction);
		segment.length = this.length;
		segment.distance = this.distance;
		return segment;
	}
	
	public void setLength(int length) {
		this.length = length;
	}

	public int getLength() {
		return length;
	}
	
	public void setDistance(double distance) {
		this.distance = distance;
	}

	public double getDistance() {
		return distance;
	}
}
