package com.lanlerex.security;

import com.lanlerex.security.domain.User;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.acegisecurity.context.SecurityContext;

/**
 * The users signed in now, by name. They enter when they sign in and leave when they sign out or their
 * session ends.
 */
public class OnlineUserManage {
	private static final OnlineUserManage instance = new OnlineUserManage();
	private final Map<String, OnlineUser> users = new ConcurrentHashMap<String, OnlineUser>();

	public static OnlineUserManage getInstance() {
		return instance;
	}

	public boolean isOnline(String name) {
		return name != null && users.containsKey(name);
	}

	public OnlineUser getOnlineUser(String name) {
		return users.get(name);
	}

	public void addUser(String name, String ip) {
		users.put(name, new OnlineUser(ip));
	}

	public void removeUser(String name) {
		users.remove(name);
	}

	public static class OnlineUser {
		private final String ip;
		/** 0: online; 2 and above would mark one waiting to be put off line, whom a new sign-in replaces. */
		private int status;

		public OnlineUser(String ip) {
			this.ip = ip;
		}

		public String getIp() {
			return ip;
		}

		public int getStatus() {
			return status;
		}
	}

	/**
	 * Takes the user of a session that ends off line (web.xml registers it).
	 */
	public static class SessionListener implements HttpSessionListener {
		public void sessionCreated(HttpSessionEvent se) {
		}

		public void sessionDestroyed(HttpSessionEvent se) {
			Object user = se.getSession().getAttribute("PELRODOR_SECURITY_USER");
			Object context = se.getSession().getAttribute("ACEGI_SECURITY_CONTEXT");
			if (user == null && context instanceof SecurityContext && ((SecurityContext) context).getAuthentication() != null)
				user = ((SecurityContext) context).getAuthentication().getPrincipal();
			if (user instanceof User)
				instance.removeUser(((User) user).getName());
		}
	}
}
