/* Stand-in for the absent web framework (see README): messages from the app's bundle "messages", in the session's locale. */
package com.pelrodor.util;

import com.pelrodor.web.ActionContext;
import com.pelrodor.web.Globals;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpSession;

public class I18n {
	public static String get(String key) {
		HttpSession session = ActionContext.getContext().getSession();
		Locale locale = session == null ? null : (Locale) session.getAttribute(Globals.LOCALE_SESSION);
		try {
			return ResourceBundle.getBundle("messages", locale == null ? Locale.getDefault() : locale).getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}
}
