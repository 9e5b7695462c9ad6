/*
 * Loads a user for Acegi login through the injected user service and signals refusal by returning
 * null with a message under LoginMsg, instead of throwing. An online user whose status is below 2
 * is refused. Any other online entry for that name is removed so this login can go ahead. The
 * user's own checkValidate runs last, and a LogicException from it becomes the request message.
 */
package com.lanlerex.security.acegi;

import com.pelrodor.web.ActionContext;
import com.lanlerex.core.service.LogicException;
import com.lanlerex.security.OnlineUserManage;
import com.lanlerex.security.domain.User;
import com.lanlerex.security.service.IUserService;

import org.acegisecurity.userdetails.UserDetails;
import org.acegisecurity.userdetails.UserDetailsService;
import org.acegisecurity.userdetails.UsernameNotFoundException;
import org.springframework.dao.DataAccessException;

public class JpaUserService implements UserDetailsService{
	private IUserService userService;
	public void setUserService(IUserService userService) {
		this.userService = userService;
	}
	/**
	 * 登录失败时不抛出异常,而是把错误信息保存到LoginMsg属性中并返回null
	 */
	public UserDetails loadUserByUsername(String userName)
			throws UsernameNotFoundException, DataAccessException {
		// Clears a message left by an earlier attempt; the session may be null.
		if(ActionContext.getContext().getSession()!=null){
			ActionContext.getContext().getSession().removeAttribute("LoginMsg");
		}
		User user = userService.loadUserByName(userName);
		if(user != null){
			try {
				if(OnlineUserManage.getInstance().isOnline(user.getName())){
					OnlineUserManage.OnlineUser ou = OnlineUserManage.getInstance().getOnlineUser(user.getName());
					if(ou.getStatus()<2){
						if(ActionContext.getContext().getSession()!=null)
							ActionContext.getContext().getSession().setAttribute("LoginMsg", "当前用户不可用,该帐号已在另外一个地方登录!");
						System.out.print("dddd");
						return null;
					}
					//如果是等待下线状态,则进行强制下线
					OnlineUserManage.getInstance().removeUser(user.getName());
				}
				user.checkValidate();
			} catch (LogicException e) {
				try {
					// Errors from reaching the request are swallowed so the method still returns
					// null.
					ActionContext.getContext().getRequest().setAttribute("LoginMsg", e.getMessage());
				} catch (Exception e1) {
				}
				return null;
			}
		}
		// A null from the user service is returned as is rather than raising
		// UsernameNotFoundException.
		return user;
	}
}
