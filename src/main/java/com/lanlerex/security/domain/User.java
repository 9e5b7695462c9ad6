/*
 * User entity that is also the Acegi UserDetails. Authorities are not persisted. initUserCache
 * collects each role's permissions with its ancestors' plus the user's extra permissions, removes
 * duplicates by id, and splits them into disabled ids and ROLE_<id> authorities. The three
 * transient caches fill together on the first read of any of their getters, and later changes to
 * roles or permissions are not reflected until initUserCache runs again. Status drives
 * checkValidate, isAccountNonLocked and isEnabled. JOINED inheritance lets subclasses keep their
 * own tables joined to sysuser by id.
 */
package com.lanlerex.security.domain;

import com.lanlerex.core.service.LogicException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.acegisecurity.GrantedAuthority;
import org.acegisecurity.GrantedAuthorityImpl;
import org.acegisecurity.userdetails.UserDetails;

/**
 * 用户。status：0 正常，-1 锁定，-2 删除。
 * 授权为用户所能达到的权限（角色及其上级角色的权限，加上额外权限）中未禁用者的 ROLE_id。
 */
@Entity
@Table(name = "sysuser")
@Inheritance(strategy = InheritanceType.JOINED)
public class User implements UserDetails {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	/**
	 * The name is unique with at most 50 characters, and getUsername returns it.
	 */
	@Column(unique = true, length = 50)
	private String name;
	private String password;
	private String email;
	private Integer status;
	private Date lastLoginTime;
	private String lastLoginIP;
	private Date registerTime;
	private Integer loginTimes;
	/**
	 * 为 false 时不能修改密码
	 */
	private Boolean enableChangePassword;
	/**
	 * 为 false 时不检查是否已在别处登录
	 */
	private Boolean loginAtSameTime;
	@ManyToMany
	@JoinTable(name = "sysuser_roles")
	private List<Role> roles = new ArrayList<Role>();
	/**
	 * 额外权限
	 */
	@ManyToMany
	@JoinTable(name = "sysuser_permissions")
	private List<Permission> permissions = new ArrayList<Permission>();

	/**
	 * 由 initUserCache 计算，用户放入会话后仍可使用
	 */
	@Transient
	private GrantedAuthority[] authorities;
	/**
	 * Transient fields are not persisted, so a freshly loaded user has them null, which makes the
	 * getters fill them on first use.
	 */
	@Transient
	private List<Long> disablePermissionsIds;
	@Transient
	private List<Long> extraPermissionsIds;

	public User() {
	}

	/**
	 * 计算授权、禁用权限与额外权限，同时加载角色、上级角色及其权限
	 */
	public void initUserCache() {
		List<Permission> all = new ArrayList<Permission>();
		List<Long> ids = new ArrayList<Long>();
		// For example, role B has parent A; A grants P1, B grants P2, and the user also holds P1
		// directly. This pass collects P2 and then P1, and the extras pass skips P1 because it is
		// already present. If P1 has status -1, disables becomes [P1's id] and the authorities
		// hold only P2's.
		for (Role r : getRoles()) {
			for (Permission p : r.getAllPermissions()) {
				// Duplicates are removed by id rather than by equals, so separate copies of one
				// row count once.
				if (!ids.contains(p.getId())) {
					ids.add(p.getId());
					all.add(p);
				}
			}
		}
		for (Permission p : getPermissions()) {
			if (!ids.contains(p.getId())) {
				ids.add(p.getId());
				all.add(p);
			}
		}
		List<Long> disables = new ArrayList<Long>();
		List<GrantedAuthority> auths = new ArrayList<GrantedAuthority>();
		for (Permission p : all) {
			// Only a negative status disables a permission. Null, zero or positive produces an
			// authority.
			if (p.getStatus() != null && p.getStatus() < 0)
				disables.add(p.getId());
			else
				auths.add(new GrantedAuthorityImpl("ROLE_" + p.getId()));
		}
		// Extra ids are the user's directly held permissions, without disabled ones and without
		// repeats.
		List<Long> extras = new ArrayList<Long>();
		for (Permission p : getPermissions()) {
			if (!disables.contains(p.getId()) && !extras.contains(p.getId()))
				extras.add(p.getId());
		}
		// All three caches are assigned only at the end, so a failure earlier in the method leaves
		// their previous values in place.
		this.disablePermissionsIds = disables;
		this.extraPermissionsIds = extras;
		// Each authority is "ROLE_" plus the permission id, for example ROLE_42 for id 42.
		this.authorities = auths.toArray(new GrantedAuthority[auths.size()]);
	}

	/**
	 * 锁定或已删除的用户抛出 LogicException
	 */
	public void checkValidate() {
		// Only -1 and -2 throw. Null and every other value pass.
		if (status != null && status == -1)
			throw new LogicException("该用户已被锁定");
		if (status != null && status == -2)
			throw new LogicException("该用户已被删除");
	}

	/**
	 * 是否拥有逗号分隔的角色名中的任一角色（含上级角色）
	 */
	public boolean is(String roleNames) {
		// Returns true if any role or any of its ancestors matches. A user with no roles gets
		// false.
		for (Role r : getRoles()) {
			if (r.containRoleName(roleNames))
				return true;
		}
		return false;
	}

	public void addRole(Role role) {
		// Updates only the user's list, using identity-based contains.
		if (!this.roles.contains(role))
			this.roles.add(role);
	}

	public void addPermission(Permission permission) {
		if (!this.permissions.contains(permission))
			this.permissions.add(permission);
	}

	/**
	 * 用给定的角色替换用户的角色
	 */
	public void updateRole(List<Role> roles) {
		// Clears and refills the same list instance instead of replacing it as setRoles does.
		// Cached authorities are not recomputed.
		this.roles.clear();
		this.roles.addAll(roles);
	}

	public List<Long> getDisablePermissionsIds() {
		// Reading any of the three cache getters first fills all three.
		if (disablePermissionsIds == null)
			initUserCache();
		return disablePermissionsIds;
	}

	public List<Long> getExtraPermissionsIds() {
		if (extraPermissionsIds == null)
			initUserCache();
		return extraPermissionsIds;
	}

	public GrantedAuthority[] getAuthorities() {
		if (authorities == null)
			initUserCache();
		return authorities;
	}

	public String getUsername() {
		return name;
	}

	public boolean isAccountNonExpired() {
		// Accounts never expire; isCredentialsNonExpired is fixed to true in the same way.
		return true;
	}

	public boolean isAccountNonLocked() {
		// Only -1 counts as locked, and null means unlocked.
		return status == null || status != -1;
	}

	public boolean isCredentialsNonExpired() {
		return true;
	}

	public boolean isEnabled() {
		// Any negative status disables the account, so a locked user (-1) is both locked and
		// disabled, and null means enabled.
		return status == null || status >= 0;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public Date getLastLoginTime() {
		return lastLoginTime;
	}

	public void setLastLoginTime(Date lastLoginTime) {
		this.lastLoginTime = lastLoginTime;
	}

	public String getLastLoginIP() {
		return lastLoginIP;
	}

	public void setLastLoginIP(String lastLoginIP) {
		this.lastLoginIP = lastLoginIP;
	}

	public Date getRegisterTime() {
		return registerTime;
	}

	public void setRegisterTime(Date registerTime) {
		this.registerTime = registerTime;
	}

	public Integer getLoginTimes() {
		return loginTimes;
	}

	public void setLoginTimes(Integer loginTimes) {
		this.loginTimes = loginTimes;
	}

	public Boolean getEnableChangePassword() {
		return enableChangePassword;
	}

	public void setEnableChangePassword(Boolean enableChangePassword) {
		this.enableChangePassword = enableChangePassword;
	}

	public Boolean getLoginAtSameTime() {
		return loginAtSameTime;
	}

	public void setLoginAtSameTime(Boolean loginAtSameTime) {
		this.loginAtSameTime = loginAtSameTime;
	}

	public List<Role> getRoles() {
		return roles;
	}

	public void setRoles(List<Role> roles) {
		this.roles = roles;
	}

	/**
	 * 额外权限
	 */
	public List<Permission> getPermissions() {
		return permissions;
	}

	public void setPermissions(List<Permission> permissions) {
		this.permissions = permissions;
	}

}
