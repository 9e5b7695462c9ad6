/* Stand-in for the absent web framework (see README): the request being served by this thread, with its form, module and validation errors. */
package com.pelrodor.web;

import com.pelrodor.web.validate.ValidatorManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ActionContext {
	private static final ThreadLocal<ActionContext> context = new ThreadLocal<ActionContext>();
	private HttpServletRequest request;
	private HttpServletResponse response;
	private WebForm form;
	private Module module;
	private final ValidatorManager validatorManager = new ValidatorManager();

	/** Never null: a thread serving no request gets a context without one. */
	public static ActionContext getContext() {
		ActionContext c = context.get();
		if (c == null) {
			c = new ActionContext();
			context.set(c);
		}
		return c;
	}

	public static void bind(HttpServletRequest request, HttpServletResponse response) {
		ActionContext c = new ActionContext();
		c.request = request;
		c.response = response;
		context.set(c);
	}

	public static void clear() {
		context.remove();
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public HttpServletResponse getResponse() {
		return response;
	}

	/** The request's session, made when it has none; null outside a request. */
	public HttpSession getSession() {
		return request == null ? null : request.getSession();
	}

	public WebForm getForm() {
		return form;
	}

	public void setForm(WebForm form) {
		this.form = form;
	}

	public Module getModule() {
		return module;
	}

	public void setModule(Module module) {
		this.module = module;
	}

	public ValidatorManager getValidatorManager() {
		return validatorManager;
	}
}
