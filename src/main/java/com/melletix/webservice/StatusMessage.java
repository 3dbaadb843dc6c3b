package com.melletix.webservice;

/**
 * Outcome of one web service call: the error code (0 means success) and its description.
 */
public class StatusMessage {

	/**
	 * Starts at 0, so a new instance reports success until a code is set.
	 */
	private long errorCode;
	private String description;

	public StatusMessage() {
	}

	public boolean isSuccess() {
		return errorCode == 0;
	}

	public long getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(long errorCode) {
		this.errorCode = errorCode;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
