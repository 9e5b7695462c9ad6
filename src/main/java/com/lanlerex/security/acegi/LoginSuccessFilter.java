/*
 * Extends Acegi's form-login filter to record each successful login, with the client address, in
 * the online-user registry. It also picks where to redirect. A same-server Referer that is not the
 * login page comes first, then a URL saved in the session under a custom key, then the parent's
 * default target.
 */
package com.lanlerex.security.acegi;

import com.lanlerex.security.OnlineUserManage;

import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.acegisecurity.Authentication;
import org.acegisecurity.ui.webapp.AuthenticationProcessingFilter;

public class LoginSuccessFilter extends AuthenticationProcessingFilter {
	protected void onSuccessfulAuthentication(HttpServletRequest request, HttpServletResponse response, Authentication authResult) {
		OnlineUserManage.getInstance().addUser(authResult.getName(), request.getRemoteAddr());
	}

	protected String determineTargetUrl(HttpServletRequest request) {
		String url = (String)request.getSession().getAttribute("CUSTOMER_ACEGI_SAVED_REQUEST_KEY");
		String lastUrl = request.getHeader("REFERER");
		if(lastUrl != null && !lastUrl.contains("login.ejf") && isSameServerUrl(request, lastUrl)){
			// Clearing the saved URL keeps it from redirecting a later login.
			request.getSession().setAttribute("CUSTOMER_ACEGI_SAVED_REQUEST_KEY","");
			return lastUrl;
		}
		if(url==null || "".equals(url)){
			return super.determineTargetUrl(request);
		}
		request.getSession().setAttribute("CUSTOMER_ACEGI_SAVED_REQUEST_KEY","");
		return url;
	}

	private boolean isSameServerUrl(HttpServletRequest request, String target) {
		try {
			URI uri = new URI(target);
			if (uri.getHost() == null) {
				// Without a host, only a path starting with a single slash counts as local.
				return uri.getScheme() == null && target.startsWith("/") && !target.startsWith("//");
			}
			String scheme = uri.getScheme();
			if (scheme == null || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
				return false;
			}
			// Host comparison ignores case and does not look at the port.
			return uri.getHost().equalsIgnoreCase(request.getServerName());
		} catch (URISyntaxException e) {
			return false;
		}
	}
}
