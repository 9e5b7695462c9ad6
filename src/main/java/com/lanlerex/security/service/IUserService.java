/*
 * Contract for user accounts, with system users (operators) as a subtype. It covers lookup by id,
 * name or email, creation, update, locking and deletion singly or in batches, paged listing, role
 * and permission assignment, and login support.
 */
package com.lanlerex.security.service;

import com.pelrodor.core.support.query.IQueryObject;
import com.pelrodor.web.tools.IPageList;
import com.lanlerex.security.domain.SystemUser;
import com.lanlerex.security.domain.User;

import java.io.Serializable;
import java.util.List;

public interface IUserService {
	/**
	 * UserManageAction calls this before adding a system user and rejects the name when it returns
	 * true.
	 */
	public boolean hasDupilUserName(String name);

	// 添加系统用户(操作员)
	public Long addSystemUser(SystemUser su);

	// 修改系统用户(操作员)
	public boolean updateSystemUser(Long id, SystemUser su);

	// 根据用户名加载用户对象
	public User getUserByName(String name);

	public User getUserByEmail(String name);

	// 根据用户名加载用户
	public User loadUserByName(String name);

	// 获得系统用户(操作员)
	public SystemUser getSystemUser(Long id);

	// 获得用户
	public User getUser(Long id);

	// 修改密码
	public User changePSW(Long id, String newPSW);

	// 锁定用户
	public boolean lockUser(Long id);
	
	// 批量锁定用户
	public boolean batchLockUsers(List<Serializable> ids);

	// 删除用户
	public boolean delUser(Long id);
	
	// 删除系统用户
	public boolean delSystemUser(Long id);

	// 批量删除用户
	public boolean batchDelUsers(List<Serializable> id);

	// 获得用户列表
	public IPageList getUserBy(IQueryObject qo);

	// 获得系统用户(操作员)列表
	public IPageList getSystemUserBy(IQueryObject qo);

	// 获得用户总数
	public Long getAllUserNum();

	public void updateUserRoles(User user, List<Serializable> roleIds);

	public void updateUserPermissions(User user, List<Serializable> permissionIds);
	
	/**
	 * Login takes the client IP along with the credentials and returns the user.
	 */
	public User login(String username, String password, String clientIP);

    /**
     * Separate hooks for a wrong password and for a successful login, each given the user.
     */
    public void passwordErrorHandler(User obj);
    public void loginSuccessHandler(User obj);
	/**
	 * UserManageAction passes this value to changePSW when it resets a password.
	 */
	public String getInitializePassword();
}
