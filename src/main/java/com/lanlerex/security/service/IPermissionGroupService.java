/*
 * Contract for permission groups keyed by Long id: creation returns the new id, deletes and
 * updates report success as a boolean, and queries return a page list. It adds bulk import from an
 * input stream with an int type.
 */
package com.lanlerex.security.service;

import com.pelrodor.core.support.query.IQueryObject;
import com.pelrodor.web.tools.IPageList;
import com.lanlerex.security.domain.PermissionGroup;

import java.io.InputStream;
import java.io.Serializable;
import java.util.List;

public interface IPermissionGroupService {
	Long addPermissionGroup(PermissionGroup pgroup);

	PermissionGroup getPermissionGroup(Long id);

	boolean delPermissionGroup(Long id);
	
	boolean batchDelPermissionGroups(List<Serializable> ids);

	IPageList getPermissionGroupBy(IQueryObject query);
	
	boolean updatePermissionGroup(Long id,PermissionGroup pgroup);
	
	void doImport(InputStream input,int type);
}
