/*
 * Declares two calls that send a method address with either a parameter table or a text value and
 * return a string.
 */
package com.melletix.webservice.base;

import java.io.IOException;
import java.util.Hashtable;

public interface IRemoteProcedureCall{
	String invokeRemoteProcedure(String wsMethod, Hashtable params) throws IOException;
	String invokeRemoteProcedureInPlainText(String wsMethod, String value) throws IOException;
}
