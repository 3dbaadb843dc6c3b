/*
 * Declares four callbacks: start, failure with code and text, cancel, success.
 */
package com.melletix.webservice.base;

public interface IServiceInvokeListener {
	void onCallStart();
	void onCallNotSuccess(long hashCode, String info);
	void onCallCancel();
	void onCallSuccess(Object returnObject);

}
