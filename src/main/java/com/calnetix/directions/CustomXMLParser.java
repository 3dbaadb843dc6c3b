/*
 * Base for feed parsers that holds a feed URL and opens a stream to it; failures are swallowed, so
 * feedUrl stays null after a malformed URL and getInputStream returns null after an I/O error.
 */
package com.calnetix.directions;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class CustomXMLParser {
	/** Feed URL */
	protected URL feedUrl;

	protected CustomXMLParser(String feedUrl){
		try {
			this.feedUrl = new URL(feedUrl);
		} catch (MalformedURLException e) {
		}
	}

	/**
	 * Connect to the feed.
	 * 
	 * @return InputStream
	 */
	protected InputStream getInputStream() {
		InputStream in = null;
		try {
			in = feedUrl.openConnection().getInputStream();
		} catch (IOException e) {
		}
		return in;
	}
	
	// names of the XML tags
	protected static final String MARKERS = "markers";
	protected static final String MARKER = "marker";
}
