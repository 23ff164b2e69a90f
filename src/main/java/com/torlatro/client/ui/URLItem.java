/*
 * Pairs a parsed URL with a display label; toString returns the label, so table cells show the
 * label rather than the URL.
 */
package com.torlatro.client.ui;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

public class URLItem implements Serializable {
	private static final long serialVersionUID = 5091111099881435861L;

	private URL url;
	private String label;
	
	
	/**
	 * A malformed URL string is rethrown as an unchecked RuntimeException, so the constructor
	 * fails instead of returning an item without a URL.
	 */
	public URLItem(String url, String label) {
		try {
			this.url = new URL(url);
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
		this.label = label;
	}
	
	
	public URL getUrl() {
		return url;
	}
	
	public String getLabel() {
		return label;
	}

	public String toString() {
		return label;
	}
}
