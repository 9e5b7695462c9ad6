/*
 * Resolves the current user either from a session attribute or from the Acegi security context,
 * depending on the static ACEGI switch. On logout it clears that same source and removes the user
 * from OnlineUserManage. It can also save the current request while nobody is logged in.
 */
package com.lanlerex.security;

import com.pelrodor.web.ActionContext;
import com.lanlerex.security.domain.User;

import org.acegisecurity.context.SecurityContextHolder;
import org.acegisecurity.ui.savedrequest.SavedRequest;
import org.acegisecurity.util.PortResolver;
import org.acegisecurity.util.PortResolverImpl;

public class UserContext {
	public static boolean ACEGI=true;
	private static ThreadLocal<User> user=new ThreadLocal<User>();
	public static   User getUser() {
		Object user=null;
		// With ACEGI off but no session, lookup falls through to the Acegi context; a principal of
		// any other type yields null.
		if(!ACEGI&&ActionContext.getContext().getSession()!=null)
			user=ActionContext.getContext().getSession().getAttribute("PELRODOR_SECURITY_USER");
		else{
			if(SecurityContextHolder.getContext().getAuthentication()!=null)
				user=SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		}
		if(user!=null&&user instanceof User){
			return (User)user;
		}else{
			return null;
		}
	}
	/**
	 * Needs an existing session, and also records the user's name with the request's remote
	 * address in OnlineUserManage.
	 */
	public static void setSecurityUser(User user) {
		ActionContext.getContext().getSession().setAttribute("PELRODOR_SECURITY_USER", user);
		OnlineUserManage.getInstance().addUser(user.getName(), ActionContext.getContext().getRequest().getRemoteAddr());
	}
	public static void setUser(User u) {
		user.set(u);
	}
	public static void removeUser(){
		User user=getUser();
		if(user!=null)
			OnlineUserManage.getInstance().removeUser(user.getName());
		if(ACEGI)
		SecurityContextHolder.clearContext();
		else
			ActionContext.getContext().getSession().removeAttribute("PELRODOR_SECURITY_USER");
	}
	public static void saveLoinPoint(){
		PortResolver portResolver=new PortResolverImpl();
		SavedRequest savedRequest=new SavedRequest(ActionContext.getContext().getRequest(),portResolver);
		// The request is stored only when no user is resolved.
		if(getUser()==null)ActionContext.getContext().getSession().setAttribute("ACEGI_SAVED_REQUEST_KEY", savedRequest);
	}
	public static boolean isRole(String roleName){
		User user=getUser();
		if(user==null)return false;
		return user.is(roleName);
	}
}
