/*
 * Pairs a coupon id with a CouponType and serializes both to JSON, turning the type into an
 * integer code.
 */
package com.melletix.entities;

import org.json.JSONException;
import org.json.JSONObject;

public class Coupon {
	static public enum CouponType { BuyingTheme,BuyingAssignmentpack, PayingSupertroovie, 
		PayingPartnerCalnetix, PayingMegaHunts };
	private String id;
	private CouponType type;
	
	public Coupon(String id, CouponType type){
		this.id = id;
		this.type = type;
	}
	
	public String getId() {
		return id;
	}
	public CouponType getType() {
		return type;
	}
	
	public JSONObject toJSONObject() {
		JSONObject jsonObj = new JSONObject();
		try {
			// Codes follow declaration order, from BuyingTheme as 1 up to PayingMegaHunts as 5. A
			// null type makes the switch throw NullPointerException, which the JSONException
			// handler does not catch.
			int intType = 0;
			switch(type){
			case BuyingTheme:
				intType = 1;
				break;
			case BuyingAssignmentpack:
				intType = 2;
				break;
			case PayingSupertroovie:
				intType = 3;
				break;
			case PayingPartnerCalnetix:
				intType = 4;
				break;
			case PayingMegaHunts:
				intType = 5;
				break;
			default:
				break;
			}
			jsonObj.put("Id", id);
			jsonObj.put("CouponType", intType);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObj;
	}
}
