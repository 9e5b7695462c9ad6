/* Stand-in for the absent web framework (see README): links under the web app's context path. */
package com.pelrodor.web.tools.widget;

import com.pelrodor.web.ActionContext;

public class Html {
	private static final Html instance = new Html();

	public static Html getInstance() {
		return instance;
	}

	public String url(String path) {
		return ActionContext.getContext().getRequest().getContextPath() + path;
	}
}
