package com.calnetix.directions;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads the JSON answer of the directions service (routes[0].legs[].steps[]) into a Route: one
 * Segment and one point per step start, plus the end of the last step.
 */
public class DirectionsParser extends CustomXMLParser
{
	private static final String TAG = "DirectionsParser";
	
	public DirectionsParser(String feedUrl)
	{
		// '|' separates the waypoints and is not a legal URL character: it is sent encoded.
		super(feedUrl.replace("|", "%7C"));
	}
	
	/**
	 * A failed request or an answer without routes gives a Route with no points, which the caller
	 * reports as an error.
	 */
	public Route parse()
	{
		Route route = new Route();
		InputStream input = getInputStream();
		if (input == null) {
			Log.e(TAG, "No directions received.");
			return route;
		}
		try {
			String result = convertStreamToString(input);
			JSONObject json = new JSONObject(result);
			// Only the first route is read. With no routes this throws JSONException, which is
			// caught below, and the Route stays empty.
			JSONObject jsonRoute = json.getJSONArray("routes").getJSONObject(0);
			JSONArray legs = jsonRoute.getJSONArray("legs");
			// Sum of the legs' distance values, in metres.
			int length = 0;
			double distance = 0;
			JSONObject lastStep = null;
			for (int i = 0; i < legs.length(); i++) {
				JSONObject leg = legs.getJSONObject(i);
				length += leg.getJSONObject("distance").getInt("value");
				JSONArray steps = leg.getJSONArray("steps");
				for (int j = 0; j < steps.length(); j++) {
					JSONObject step = steps.getJSONObject(j);
					Segment segment = new Segment();
					segment.setLatLngPoint(toLatLng(step.getJSONObject("start_location")));
					// Strips the HTML tags from the instruction. Entities such as &amp; stay as
					// they are.
					segment.setInstruction(step.optString("html_instructions").replaceAll("<[^>]*>", ""));
					segment.setLength(step.getJSONObject("distance").getInt("value"));
					// Distance from the start of the route to the end of this step, in km.
					distance += segment.getLength() / 1000.0;
					// Running total, e.g. steps of 250 m and 400 m give 0.25 and then 0.65.
					segment.setDistance(distance);
					route.addSegment(segment);
					route.addPoint(segment.getLatLngPoint());
					lastStep = step;
				}
			}
			// The end of the last step closes the line. With no steps at all, no point is added.
			if (lastStep != null) {
				route.addPoint(toLatLng(lastStep.getJSONObject("end_location")));
			}
			// Reached only when all parsing succeeds. A failure part way keeps the segments
			// already added but leaves the length at 0.
			route.setLength(length);
		} catch (JSONException e) {
			Log.e(TAG, "Parsing directions failed: " + e.getMessage());
		} catch (IOException e) {
			Log.e(TAG, "Reading directions failed: " + e.getMessage());
		}
		return route;
	}
	
	private LatLng toLatLng(JSONObject location) throws JSONException
	{
		return new LatLng(location.getDouble("lat"), location.getDouble("lng"));
	}
	
	private String convertStreamToString(InputStream input) throws IOException
	{
		// readLine drops the line breaks, which JSON does not need.
		BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
		StringBuilder sb = new StringBuilder();
		String line;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} finally {
			reader.close();
		}
		return sb.toString();
	}
}
