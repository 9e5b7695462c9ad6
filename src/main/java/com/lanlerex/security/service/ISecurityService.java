/*
 * Contract for the three security entities (resources, permissions and roles). Each can be looked
 * up by id or by name, added with the new id returned, updated and queried into a page list.
 * Resources also list, as strings, all those of a given resource type.
 */
package com.lanlerex.security.service;

import com.pelrodor.core.support.query.IQueryObject;
import com.pelrodor.web.tools.IPageList;
import com.lanlerex.security.domain.Permission;
import com.lanlerex.security.domain.Resource;
import com.lanlerex.security.domain.ResourceType;
import com.lanlerex.security.domain.Role;

import java.io.InputStream;
import java.io.Serializable;
import java.util.List;

public interface ISecurityService {
	Resource getResource(Long id);

	Resource getResource(String name);

	List<String> getAllResources(ResourceType rt);

	Long addResource(Resource resource);

	void updateResource(Resource resource);

	void delResource(Long id);

	/**
	 * Resources, permissions and roles each have separate remove, del and recover operations,
	 * singly by id and in batches by id list.
	 */
	void removeResource(Long id);

	void recoverResource(Long id);

	void batchDelResource(List<Serializable> ids);

	void batchRemoveResource(List<Serializable> ids);

	void batchRecoverResource(List<Serializable> ids);

	IPageList queryResource(IQueryObject query);

	Permission getPermission(Long id);

	Permission getPermissionByName(String name);

	Long addPermission(Permission permission);

	void updatePermission(Permission permission);

	void removePermission(Long id);

	void delPermission(Long id);

	void recoverPermission(Long id);

	void batchRemovePermission(List<Serializable> ids);

	void batchDelPermission(List<Serializable> ids);

	void batchRecoverPermission(List<Serializable> ids);

	IPageList queryPermission(IQueryObject query);

	Role getRole(Long id);

	Role getRoleByName(String name);

	Long addRole(Role role);

	void updateRole(Role role);

	void delRole(Long id);

	void removeRole(Long id);

	void recoverRole(Long id);

	void batchDelRole(List<Serializable> ids);

	void batchRemoveRole(List<Serializable> ids);

	void batchRecoverRole(List<Serializable> ids);

	IPageList queryRole(IQueryObject query);

	/**
	 * Both take positional parameters and a window given by beginIndex and size: querySql runs an
	 * SQL string and query runs an HQL string.
	 */
	List querySql(String sql, Object[] param, int beginIndex, int size);

	List query(String hql, Object[] param, int beginIndex, int size);

	/**
	 * Permissions and roles can be bulk imported from an input stream, with an int type passed
	 * alongside.
	 */
	void doImportPermission(InputStream input,int type);
	
	void doImportRole(InputStream input,int type);
	
	boolean isExistPermission(String permissionName);
}
