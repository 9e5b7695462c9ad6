/*
 * Offers save, lookup, single and batch delete, paged query through QueryUtil, and update for role
 * groups over a DAO injected through the setter.
 */
package com.lanlerex.security.service.impl;

import com.pelrodor.core.support.query.IQueryObject;
import com.pelrodor.core.support.query.QueryUtil;
import com.pelrodor.web.tools.IPageList;
import com.lanlerex.security.dao.IRoleGroupDAO;
import com.lanlerex.security.domain.RoleGroup;
import com.lanlerex.security.service.IRoleGroupService;

import java.io.Serializable;
import java.util.List;

public class RoleGroupServiceImpl implements IRoleGroupService {

	private IRoleGroupDAO roleGroupDao;

	public void setRoleGroupDao(IRoleGroupDAO roleGroupDao) {
		this.roleGroupDao = roleGroupDao;
	}

	/**
	 * Returns the id held after save, or null when none was assigned.
	 */
	public Long addRoleGroup(RoleGroup roleGroup) {
		this.roleGroupDao.save(roleGroup);
		if (roleGroup != null && roleGroup.getId() != null)
			return roleGroup.getId();
		return null;
	}

	public RoleGroup getRoleGroup(Long id) {
		return this.roleGroupDao.get(id);
	}

	/**
	 * Returns false for an id with no stored group; only a group that was found is removed.
	 */
	public boolean delRoleGroup(Long id) {
		RoleGroup roleGroup = this.getRoleGroup(id);
		if (roleGroup != null) {
			this.roleGroupDao.remove(id);
			return true;
		}
		return false;
	}

	/**
	 * Always returns true, whatever each delete returned; a non-Long id throws ClassCastException.
	 */
	public boolean batchDelRoleGroups(List<Serializable> roleGroupIds) {
		for (Serializable id : roleGroupIds) {
			this.delRoleGroup((Long) id);
		}
		return true;
	}

	public IPageList getRoleGroupBy(IQueryObject queryObject) {
		return QueryUtil.query(queryObject, RoleGroup.class, this.roleGroupDao);
	}

	/**
	 * A null id returns false and leaves the group untouched.
	 */
	public boolean updateRoleGroup(Long id, RoleGroup roleGroup) {
		if (id != null) {
			roleGroup.setId(id);
			this.roleGroupDao.update(roleGroup);
			return true;
		}
		return false;
	}
}
