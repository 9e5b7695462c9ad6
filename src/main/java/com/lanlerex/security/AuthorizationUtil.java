/*
 * Answers role questions about the user that UserContext resolves for the current request, and
 * returns false whenever no user is resolved.
 */
package com.lanlerex.security;

import com.lanlerex.security.domain.Role;
import com.lanlerex.security.domain.User;
import com.lanlerex.security.service.ISecurityService;

public class AuthorizationUtil implements com.pelrodor.util.AuthorizationUtil {
	private ISecurityService service;

	public void setService(ISecurityService service) {
		this.service = service;
	}

	public boolean is(String roleName) {
		User user = UserContext.getUser();
		if (user == null)
			return false;
		for (Role r : user.getRoles()) {
			if (r.containRoleName(roleName))
				return true;
		}
		return false;
	}

	/**
	 * The object argument is ignored, and the operation is compared case-insensitively with each
	 * role's name.
	 */
	public boolean is(String operation,Object obj){
		User user = UserContext.getUser();
		if (user == null)
			return false;
		for (Role r : user.getRoles()) {
			if (r.getName().equalsIgnoreCase(operation))
				return true;
		}
		return false;
	}
	
	public Object getUser() {
		return UserContext.getUser();
	}

}
