/*
 * Role group counterpart of the permission group contract: creation returns the new id, single and
 * batch deletes and updates return booleans, and queries return a page list.
 */
package com.lanlerex.security.service;

import com.pelrodor.core.support.query.IQueryObject;
import com.pelrodor.web.tools.IPageList;
import com.lanlerex.security.domain.RoleGroup;

import java.io.Serializable;
import java.util.List;

public interface IRoleGroupService {
	Long addRoleGroup(RoleGroup rgroup);

	RoleGroup getRoleGroup(Long id);

	boolean delRoleGroup(Long id);
	
	boolean batchDelRoleGroups(List<Serializable> ids);

	IPageList getRoleGroupBy(IQueryObject query);
	
	boolean updateRoleGroup(Long id,RoleGroup rgroup);
}
