/* Stand-in for the absent web framework (see README): what a command answers: a view, a redirect, JSON or nothing. A url that is a module path (*.ejf) or the
 * site root is a redirect; "classpath:" urls are classpath templates; others are templates under views/. */
package com.pelrodor.web;

public class Page {
	public static final String JSON = "json", EXT_FORM = "extForm", NULL = "null";
	/** Writes the form's jsonResult as JSON. */
	public static final Page JSONPage = new Page("json", null, JSON);
	/** Writes nothing: the command wrote the response. */
	public static final Page nullPage = new Page("null", null, NULL);
	private final String name;
	private final String url;
	private final String type;
	private String contentType;

	public Page(String name, String url) {
		this(name, url, "html");
	}

	public Page(String name, String url, String type) {
		this.name = name;
		this.url = url;
		this.type = type;
	}

	public String getUrl() {
		return url;
	}

	public String getType() {
		return type;
	}

	public String getContentType() {
		return contentType;
	}

	/** "html" sends a JSON answer as text/html (for uploads posted through a frame). */
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
}
