/*
 * Manages user accounts through two DAOs: it creates, updates, locks and soft-deletes users, and
 * pages through them. It also runs the login sequence. Login looks the user up by name and may
 * apply a single-session check against OnlineUserManage. It then compares MD5 hashes, validates
 * the account and calls interceptor before hooks. Next it copies the user into a plain instance,
 * stores that copy in UserContext and calls the after hooks. Each login failure writes a message
 * to the request attribute "LoginMsg" and returns null. The DAOs and securityService must be set
 * through their setters before any method that uses them is called.
 */
package com.lanlerex.security.service.impl;

import com.pelrodor.core.dao.GenericDAO;
import com.pelrodor.core.support.query.IQueryObject;
import com.pelrodor.core.support.query.QueryUtil;
import com.pelrodor.util.CommUtil;
import com.pelrodor.util.I18n;
import com.pelrodor.util.MD5;
import com.pelrodor.web.ActionContext;
import com.pelrodor.web.core.FrameworkEngine;
import com.pelrodor.web.tools.IPageList;
import com.lanlerex.core.service.LogicException;
import com.lanlerex.security.OnlineUserManage;
import com.lanlerex.security.UserContext;
import com.lanlerex.security.dao.ISystemUserDAO;
import com.lanlerex.security.dao.IUserDAO;
import com.lanlerex.security.domain.Permission;
import com.lanlerex.security.domain.Role;
import com.lanlerex.security.domain.SystemUser;
import com.lanlerex.security.domain.User;
import com.lanlerex.security.service.ILoginInterceptor;
import com.lanlerex.security.service.ISecurityService;
import com.lanlerex.security.service.IUserService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UserServiceImpl implements IUserService {	
	protected ISystemUserDAO systemUserDao;
	protected IUserDAO userDao;
	protected ISecurityService securityService;
	/**
	 * 获取消息字符串
	 * 
	 * @param key
	 * @return
	 */
	private String getMessage(String key) {
		return I18n.get(key);
	}

	public void setUserDao(IUserDAO userDao) {
		this.userDao = userDao;
	}

	public void setSystemUserDao(ISystemUserDAO systemUserDao) {
		this.systemUserDao = systemUserDao;
	}
	// 默认密码
	private String initializePassword = "000000";

	public String getInitializePassword() {
		return initializePassword;
	}

	public void setInitializePassword(String initializePassword) {
		this.initializePassword = initializePassword;
	}

	/**
	 * When true, a user already listed as online can log in again only from the same IP, unless
	 * the user's own loginAtSameTime flag is false.
	 */
	private Boolean loginAtSameTime=false;

	public void setLoginAtSameTime(Boolean loginAtSameTime) {
		this.loginAtSameTime = loginAtSameTime;
	}

	/**
	 * Stores the MD5 hash instead of the given password, starts the user at status 0 with zero
	 * logins, and adds the "SystemUser" role if that role exists. Returns the id assigned by save,
	 * or null for null input.
	 */
	public Long addSystemUser(SystemUser su) {
		if (su != null) {
			su.setLastLoginTime(new java.util.Date());
			su.setStatus(0);
			String psd = MD5.encode(su.getPassword());
			su.setPassword(psd);
			su.setRegisterTime(new java.util.Date());
			su.setLoginTimes(0);
			
			Role r = securityService.getRoleByName("SystemUser");
			if(r!=null){
				su.addRole(r);
			}
			systemUserDao.save(su);
			return su.getId();
		}
		return null;
	}

	public boolean updateSystemUser(Long id, SystemUser pu) {		
		if (id != null) {
			pu.setId(id);
			systemUserDao.update(pu);
			return true;
		}
		return false;
	}

	/**
	 * Any RuntimeException from the lookup is reported as a duplicate, so a failed lookup counts
	 * as the name being taken.
	 */
	public boolean hasDupilUserName(String userName) {
		try {
			User user = this.getUserByName(userName);
			if (user == null)
				return false;
			return true;
		} catch (RuntimeException e) {
			return true;// 以存在
		}		
	}

	/**
	 * 获取SystemUser
	 * 
	 * @param id
	 * @return
	 */
	public SystemUser getSystemUser(Long id) {
		if (id != null) {
			return systemUserDao.get(id);
		}
		return null;		
	}

	public User loadUserByName(String name) {
		User u = userDao.getBy("name", name);
		// Status -1 (locked by lockUser) and -2 (deleted by delUser) both fail this test and yield
		// null. getAuthorities() is called first so authority data is loaded before the user is
		// returned.
		if (u != null && u.getStatus() > -1) {
			u.getAuthorities();
			return u;
		}
		return null;		
	}
	
	public User getUserByName(String name) {
		return userDao.getBy("name", name);		
	}
	public User getUserByEmail(String email) {
		return userDao.getBy("email", email);		
	}
	public User getUser(Long id){
		return userDao.get(id);		
	}
	
	/**
	 * 重置密码，enableChangePassword 为 false 的用户密码不会被修改
	 */
	public User changePSW(Long id, String newPSW) {
		if (id != null) {
			User user = getUser(id);
			// A null flag counts as permission to change. The user is returned whether or not the
			// password was changed.
			if(user.getEnableChangePassword()==null || user.getEnableChangePassword())
				user.setPassword(MD5.encode(newPSW));
			return user;
		}
		return null;
	}

	public boolean lockUser(Long id) {
		User u = this.getUser(id);
		if (u != null) {
			// Toggles the lock. For example, status 0 becomes -1 and -1 becomes 0. A null status
			// or -2 also becomes -1.
			u.setStatus((u.getStatus() == null || u.getStatus() != -1) ? -1
					: 0);
			return true;
		}
		return false;		
	}

	public boolean batchLockUsers(List<Serializable> ids) {
		boolean ret = true;
		if (ids != null && ids.size() > 0) {
			Iterator it = ids.iterator();
			while (it.hasNext()) {
				Serializable id = (Serializable) it.next();
				// The non-short-circuit & keeps calling lockUser for every id after a false
				// result. The method returns true only if every call succeeded, and true for a
				// null or empty list.
				ret = ret & lockUser((Long) id);
			}
			return ret;
		} else
			return ret;
	}

	public boolean batchDelUsers(List<Serializable> ids) {
		boolean ret = true;
		if (ids != null && ids.size() > 0) {
			Iterator it = ids.iterator();
			while (it.hasNext()) {
				Serializable id = (Serializable) it.next();
				// Same pattern as batchLockUsers. delUser itself always returns true.
				ret = ret & delUser((Long) id);
			}
			return ret;
		} else
			return ret;
	}

	public boolean delUser(Long id) {
		User user = this.getUser(id);
		// A soft delete: the row stays but status -2 excludes it from getAllUserNum and
		// loadUserByName.
		user.setStatus(-2);
		updateUser(user);
		return true;
	}

	public boolean delSystemUser(Long id) {
		systemUserDao.remove(id);
		return true;
	}

	public IPageList getSystemUserBy(IQueryObject properties) {
		return queryPageListBy(properties, SystemUser.class, systemUserDao);
	}

	public IPageList getUserBy(IQueryObject properties) {
		return queryPageListBy(properties, User.class, userDao);
	}

	private IPageList queryPageListBy(IQueryObject properties, Class clz,
			GenericDAO dao) {
		return QueryUtil.query(properties, clz, dao);
	}

	public Long getAllUserNum() {
		// Counts users with status 0 or higher, which leaves out locked and deleted accounts. Any
		// result other than exactly one row is reported as 0.
		List<Long> obj = this.userDao.query(
				"select count(u) from User u where u.status >= 0",null ,
				-1, -1);
		if (obj != null && obj.size() == 1) {
			return obj.get(0);
		} else {
			return 0L;
		}
	}

	public void updateUserPermissions(User user, List<Serializable> permissionIds) {
		// Replaces the whole permission set. An empty id list leaves the user with no permissions.
		user.getPermissions().clear();
		Iterator ids = permissionIds.iterator();

		Permission p;
		Serializable d;
		while (ids.hasNext()) {
			d = (Serializable) ids.next();
			p = securityService.getPermission((Long) d);
			user.addPermission(p);
		}
	}
	private void updateUser(User user) {
		// System users go through their own DAO. Everyone else goes through the general user DAO.
		if(user instanceof SystemUser)
			systemUserDao.update((SystemUser)user);
		else {
			userDao.update(user);
		}
	}
	public void updateUserRoles(User user, List<Serializable> roleIds) {
		List<Role> rs = new ArrayList<Role>();
		Iterator it = roleIds.iterator();
			while (it.hasNext()) {
				Serializable id = (Serializable) it.next();
				Role r = securityService.getRole((Long) id);
				rs.add(r);
			}
		// updateRole receives the full list of resolved roles in the order the ids were given.
		user.updateRole(rs);
	}
	
	
	
	/* 
	 * =======================================如下为用户登陆、注销===========================================================
	 */
	private List<ILoginInterceptor> loginInterceptors;
	@Override
	public User login(String userName, String password, String ip) {
		User user = userDao.getBy("name",userName);
		if (user != null) {
			// The session check applies only if the service option is on, the user's flag is null
			// or true, and the name is currently online.
			if (loginAtSameTime && (user.getLoginAtSameTime() == null || user.getLoginAtSameTime() ) && OnlineUserManage.getInstance().isOnline(user.getName())) {
				OnlineUserManage.OnlineUser ou = OnlineUserManage.getInstance().getOnlineUser(user.getName());
				// Same IP: the old online entry is dropped and login continues. A different IP
				// rejects the login with "anotherPlaceLogin".
				if (ip.equals(ou.getIp())) {
					OnlineUserManage.getInstance().removeUser(user.getName());
				} else {
					ActionContext.getContext().getRequest().setAttribute("LoginMsg", getMessage("anotherPlaceLogin"));
					return null;
				}
			}
			String psd = MD5.encode(password);
			if (psd.equals(user.getPassword())) {
				user.setLastLoginTime(new java.util.Date());
				user.setLastLoginIP(ip);
				try {
					user.checkValidate();
				} catch (Exception e) {
					ActionContext.getContext().getRequest().setAttribute("LoginMsg", e.getMessage());
					return null;
				}
				// The interceptor list is looked up once, on the first login with a correct
				// password, and then kept. A null result becomes an empty list, so both hook loops
				// run zero times.
				if (loginInterceptors == null) {
					loginInterceptors = FrameworkEngine.getContainer().getBeans(ILoginInterceptor.class);
					if (loginInterceptors == null) {
						loginInterceptors = new ArrayList<ILoginInterceptor>();
					}
				}
				try {
					for (int i = 0; i < loginInterceptors.size(); i++) {
						ILoginInterceptor it = loginInterceptors.get(i);
						// A LogicException from any before hook stops the login after the earlier
						// hooks have already run.
						it.before(user);
					}
				} catch (LogicException e) {
					ActionContext.getContext().getRequest().setAttribute("LoginMsg", e.getMessage());
					return null;
				}
				// 预先加载用户的授权信息
				user.getAuthorities();
				try {
					Class<User> usrClz = (Class<User>) user.getClass();
					// If the class name marks a CGLIB proxy, its superclass is used, so
					// newInstance builds the plain entity class. Roles are set on the copy
					// explicitly before its authorities are computed.
					if (usrClz.getName().indexOf("EnhancerByCGLIB") > 0)
						usrClz = (Class<User>) usrClz.getSuperclass();
					User u = usrClz.newInstance();
					CommUtil.shallowCopy(user, u);
					u.setRoles(user.getRoles());
					u.getAuthorities();

					UserContext.setSecurityUser(u);
					for (int i = 0; i < loginInterceptors.size(); i++) {
						ILoginInterceptor it = loginInterceptors.get(i);
						it.after(u);
					}
					// The success handler receives the loaded user, while the caller and the after
					// hooks receive the copy.
					loginSuccessHandler(user);
					return u;
				} catch (Exception ee) {
					ee.printStackTrace();
					ActionContext.getContext().getRequest().setAttribute("LoginMsg", getMessage("initDataWrong"));
				}
			} else {
				// 密码错误处理
				ActionContext.getContext().getRequest().setAttribute("LoginMsg",
						getMessage("passwordWrong"));
				// An empty hook by default, so a wrong password has no effect beyond the message.
				passwordErrorHandler(user);
				return null;
			}
		} else {
			// 用户名错误的统一提示消息
			ActionContext.getContext().getRequest().setAttribute("LoginMsg" ,getMessage("usernameWrong"));
		}
		return null;
	}

	public void logout(User user){
		
	}
	
	/**
	 * 默认空实现
	 */
	@Override
	public void passwordErrorHandler(User user) {
		
	}
	@Override
	public void loginSuccessHandler(User user) {
		// Runs on the loaded user rather than on the copy held in UserContext.
		user.initUserCache();
	}

	public void setSecurityService(ISecurityService securityService) {
		this.securityService = securityService;
	}

}
