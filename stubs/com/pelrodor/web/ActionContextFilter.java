/* Stand-in for the absent web framework (see README): binds ActionContext for every request, ahead of the security filters. */
package com.pelrodor.web;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ActionContextFilter implements Filter {
	public void init(FilterConfig config) {
	}

	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		ActionContext.bind((HttpServletRequest) req, (HttpServletResponse) res);
		try {
			chain.doFilter(req, res);
		} finally {
			ActionContext.clear();
		}
	}

	public void destroy() {
	}
}
