/*
 * Decides whether the current request may call an action method, in three stages: an optional
 * user-agent filter, the inherited check, and then a query for permission-guarded module resources
 * that match the method or its whole class. For each result row, a disabled permission id is
 * checked before an extra one. If neither decides, the collected role strings go to the
 * container's AuthorizationUtil. Denials set status 403, except for the user-agent filter and the
 * missing-user case.
 */
package com.lanlerex.security;

import com.pelrodor.container.annonation.Inject;
import com.pelrodor.web.ActionContext;
import com.pelrodor.web.core.FrameworkEngine;
import com.pelrodor.web.core.support.DefaultPermissionCheck;
import com.lanlerex.security.domain.ResourceType;
import com.lanlerex.security.service.ISecurityService;
import com.lanlerex.security.service.IUserService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.util.StringUtils;

public class PermissionCheck  extends DefaultPermissionCheck{
	private ISecurityService service;
	@Inject
	private IUserService userService;
	private boolean userAgentCheck =false;
	private String[] userAgent;
	public void setUserService(IUserService userService) {
		this.userService = userService;
	}
	public void setService(ISecurityService service) {
		this.service = service;
	}
	
	public void setUserAgentCheck(boolean userAgentCheck) {
		this.userAgentCheck = userAgentCheck;
	}
	public void setUserAgent(String[] userAgent) {
		this.userAgent = userAgent;
	}
	@Override
	public boolean checkPermission(Method method) {
		HttpServletResponse response=ActionContext.getContext().getResponse();
		HttpServletRequest request=ActionContext.getContext().getRequest();
		// This filter applies only when it is enabled with a non-empty list. The User-Agent header
		// must contain at least one configured substring, and a missing header fails.
		if(userAgentCheck&&userAgent!=null&&userAgent.length>0){
			String agent=request.getHeader("user-agent");
			boolean ret=false;
			for(String s:userAgent){
				if(agent!=null&&agent.indexOf(s)>=0){
					ret=true;
					break;
				}
			}
			if(!ret)return false;
		}
		if(!super.checkPermission(method)) {
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			return false;
		}
		
		com.pelrodor.util.AuthorizationUtil authorizationUtil=(com.pelrodor.util.AuthorizationUtil)FrameworkEngine.getContainer().getBean(com.pelrodor.util.AuthorizationUtil.class);
		// Without an AuthorizationUtil bean in the container, no resource restriction is enforced.
		if(authorizationUtil==null)return true;
		String clzName = method.getDeclaringClass().getName();
		String methodName = method.getName();
		// roles and permission ids of resources guarding this method or its whole class
		StringBuffer sql = new StringBuffer(
				"select r.roles,ps.id from Resource r join r.permissions ps where r.havePermission=? and (r.resStr =? or r.resStr=?) and r.type=?");
		List<Object> params = new ArrayList<Object>();
		params.add(true);
		// For method save on class a.B, the resource strings tried are a.B:save and a.B:ALL.
		params.add(clzName + ":" + methodName);
		params.add(clzName + ":ALL");
		params.add(ResourceType.MODULE);
		List<?> rs = service.query(sql.toString(), params.toArray(),
				-1, 1);
		if (rs != null && rs.size() > 0) {
			// A guarded method with no logged-in user is denied, and the status is left unchanged.
			if(UserContext.getUser()==null) return false;
			List<Long> dps=UserContext.getUser().getDisablePermissionsIds();
			List<Long> eps=UserContext.getUser().getExtraPermissionsIds();
			String t = "";
			for (int j = 0; j < rs.size(); j++) {
				if (rs.get(j) == null)
					continue;
				Object[] obj = (Object[])rs.get(j);
				// Rows are examined in order, so the first row whose id is disabled or extra
				// decides, before any later row is read.
				if(dps.contains(obj[1])){
					response.setStatus(HttpServletResponse.SC_FORBIDDEN);
					return false;
				}
				String r = obj[0].toString();
				if (eps.contains(obj[1]))return true;
				// Role strings are joined with a trailing comma: rows admin and editor give
				// admin,editor, which is passed whole to is(String).
				if (StringUtils.hasLength(r))
					t += r + ",";
			}
			if (StringUtils.hasLength(t) && authorizationUtil.is(t))
				return true;
			else
				response.setStatus(HttpServletResponse.SC_FORBIDDEN);	
			return false;
		}
		// No guarded resource matched, so access is allowed.
		return true;
	}
	
}
