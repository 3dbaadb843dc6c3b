/*
 * Holds one assignment answer (text, correctness flag, order) and converts it to and from JSON
 * with the keys AnswerText, Correct and Order. All JSON input goes through one shared parser, and
 * equals and hashCode both use all three fields, so the two stay consistent.
 */
package com.melletix.entities;

import com.melletix.utility.Logger;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class AssignementAnswer implements Serializable{

	private static final long serialVersionUID = 4990118920793037213L;
	private String  answerText = "";
	private boolean isCorrect = false;
	private int order;
	
	/**
	 * Only malformed JSON text throws here, because errors while reading individual fields are
	 * caught inside the parser.
	 */
	public AssignementAnswer(String wsResponse) throws JSONException{
		JSONObject object = new JSONObject(wsResponse);
		fillFromJSONProperties(object);
	}
	
	public AssignementAnswer(String answerText, boolean isCorrect, int order){
		this.answerText = answerText;
		this.isCorrect = isCorrect;
		this.order = order;
	}
	
	public AssignementAnswer(JSONObject object) throws JSONException{
		fillFromJSONProperties(object);
	}
	
	/***
	 * Set values to the object from a JSONObject
	 * @param object The JSONObject to parse
	 * @throws JSONException
	 */
	private void fillFromJSONProperties(JSONObject object) throws JSONException{
		// Any failure, such as a key holding a value of the wrong type, is passed to Logger.log
		// with 10 and stops parsing. Later keys then keep their defaults: empty text, false and
		// order 0.
		try{
			if(object.has("AnswerText"))
				this.answerText = object.getString("AnswerText");
			if(object.has("Order"))
				this.order = object.getInt("Order");
			if(object.has("Correct"))
				this.isCorrect = object.getBoolean("Correct");
		} catch(Exception ex){
			Logger.log(ex.getMessage(), 10);
		}
	}
	
	public JSONObject getAssigmentAnswerJSONObject(){
		JSONObject jsonObj = new JSONObject();
		try {
			// A null text is left out of the output, while Correct and Order are always written.
			if(answerText != null)
			  jsonObj.put("AnswerText", answerText);
			jsonObj.put("Correct", isCorrect);
		    jsonObj.put("Order", order);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObj;
	}
	
	public String getAnswerText() {
		return answerText;
	}
	public void setAnswerText(String answerText) {
		this.answerText = answerText;
	}
	public boolean isCorrect() {
		return isCorrect;
	}
	public void setCorrect(boolean isCorrect) {
		this.isCorrect = isCorrect;
	}
	public int getOrder() {
		return order;
	}
	public void setOrder(int order) {
		this.order = order;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((answerText == null) ? 0 : answerText.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (isCorrect ? 1231 : 1237);
		result = prime * result + order;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AssignementAnswer other = (AssignementAnswer) obj;
		// Two null texts count as equal, so a null text never causes a NullPointerException here.
		if (answerText == null) {
			if (other.answerText != null)
				return false;
		} else if (!answerText.equals(other.answerText))
			return false;
		if (isCorrect != other.isCorrect)
			return false;
		if (order != other.order)
			return false;
		return true;
	}	
}
