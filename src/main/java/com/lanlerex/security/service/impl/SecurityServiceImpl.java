/*
 * Manages permissions, resources and roles through three DAOs. Adding sets status 0, del sets
 * status -1 on the loaded entity and recover sets it back to 0, while remove detaches the entity
 * from both sides of its many-to-many links and then deletes the row. Role paths are rebuilt from
 * the parent's path on add and update. Updating a role cascades to its permissions and their
 * resources, and each resource's comma-separated list of role names is recomputed along the way.
 * Two spreadsheet imports create permissions and roles row by row and skip names that already
 * exist.
 */
package com.lanlerex.security.service.impl;

import com.pelrodor.core.support.GenericPageList;
import com.pelrodor.core.support.query.IQueryObject;
import com.pelrodor.core.support.query.PageObject;
import com.pelrodor.core.support.query.QueryObject;
import com.pelrodor.util.StringUtils;
import com.pelrodor.web.core.FrameworkEngine;
import com.pelrodor.web.tools.IPageList;
import com.pelrodor.web.validate.ValidateType;
import com.lanlerex.core.service.ExcelImport;
import com.lanlerex.core.service.SingleTransactionTask;
import com.lanlerex.security.dao.IPermissionDAO;
import com.lanlerex.security.dao.IResourceDAO;
import com.lanlerex.security.dao.IRoleDAO;
import com.lanlerex.security.domain.Permission;
import com.lanlerex.security.domain.PermissionGroup;
import com.lanlerex.security.domain.Resource;
import com.lanlerex.security.domain.ResourceType;
import com.lanlerex.security.domain.Role;
import com.lanlerex.security.domain.RoleGroup;
import com.lanlerex.security.service.ISecurityService;

import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SecurityServiceImpl implements ISecurityService {
	private IResourceDAO resourceDao;
	private IPermissionDAO permissionDao;
	private IRoleDAO roleDao;
	private Map<ResourceType, List<String>> allResources = new HashMap<ResourceType, List<String>>();
	private static final Logger logger = Logger.getLogger(SecurityServiceImpl.class);

	public void setPermissionDao(IPermissionDAO permissionDao) {
		this.permissionDao = permissionDao;
	}

	public void setResourceDao(IResourceDAO resourceDao) {
		this.resourceDao = resourceDao;
	}

	public void setRoleDao(IRoleDAO roleDao) {
		this.roleDao = roleDao;
	}

	/**
	 * New permissions start with status 0, the same value recoverPermission restores.
	 */
	public Long addPermission(Permission permission) {
		permission.setStatus(0);
		this.permissionDao.save(permission);
		return permission.getId();
	}

	public Long addResource(Resource res) {
		res.setStatus(0);
		this.resourceDao.save(res);
		this.reloadAllResource(res.getType());
		return res.getId();
	}

	/**
	 * parseRole runs before save so that the stored path already includes the parent's path.
	 */
	public Long addRole(Role role) {
		role.setStatus(0);
		parseRole(role);
		this.roleDao.save(role);
		return role.getId();
	}

	/**
	 * Each id must be a Long; this holds for every batch method below.
	 */
	public void batchDelPermission(List<Serializable> ids) {
		for (Serializable id : ids)
			this.delPermission((Long) id);
	}

	public void batchDelResource(List<Serializable> ids) {
		for (Serializable id : ids)
			this.delResource((Long) id);
		this.reloadAllResource();
	}

	public void batchDelRole(List<Serializable> ids) {
		for (Serializable id : ids)
			this.delRole((Long) id);
	}

	public void batchRecoverPermission(List<Serializable> ids) {
		for (Serializable id : ids)
			this.recoverPermission((Long) id);
	}

	public void batchRecoverResource(List<Serializable> ids) {
		for (Serializable id : ids)
			this.recoverResource((Long) id);
		this.reloadAllResource();
	}

	public void batchRecoverRole(List<Serializable> ids) {
		for (Serializable id : ids)
			this.recoverRole((Long) id);
	}

	public void batchRemovePermission(List<Serializable> ids) {
		for (Serializable id : ids)
			this.removePermission((Long) id);
	}

	public void batchRemoveResource(List<Serializable> ids) {
		for (Serializable id : ids)
			this.removeResource((Long) id);
	}

	public void batchRemoveRole(List<Serializable> ids) {
		for (Serializable id : ids)
			this.removeRole((Long) id);
	}

	/**
	 * Only the status of the loaded permission changes, to -1; the row is kept and no DAO call
	 * follows.
	 */
	public void delPermission(Long id) {
		if (id != null) {
			Permission permission = this.getPermission(id);
			permission.setStatus(-1);
		}
	}

	public void delResource(Long id) {
		if (id != null) {
			Resource res = this.getResource(id);
			res.setStatus(-1);
			this.reloadAllResource(res.getType());
		}
	}

	public void delRole(Long id) {
		if (id != null) {
			Role role = this.getRole(id);
			role.setStatus(-1);
		}
	}

	/**
	 * A null id returns null without calling the DAO.
	 */
	public Permission getPermission(Long id) {
		if (id != null) {
			return this.permissionDao.get(id);
		}
		return null;
	}

	/**
	 * 根据名称来获得权限对象
	 *
	 * @param name
	 * @return
	 */
	public Permission getPermissionByName(String name) {
		// name must not be null; an empty name returns null without a query.
		if (!name.equals("")) {
			return this.permissionDao.getBy("name", name);
		}
		return null;
	}

	public Resource getResource(Long id) {
		if (id != null) {
			return this.resourceDao.get(id);
		}
		return null;
	}

	/**
	 * Looks the resource up by its resStr field; a null or empty string returns null.
	 */
	public Resource getResource(String resString) {
		if (resString != null && !resString.equals("")) {
			return this.resourceDao.getBy("resStr", resString);
		}
		return null;
	}

	/**
	 * 获得所有指定类型的资源
	 *
	 * @param type
	 * @return 所有资源的String集合
	 */
	public List<String> getAllResources(ResourceType type) {
		// Only resources of the given type with status zero or higher are returned, so
		// soft-deleted resources (status -1) are left out.
		return this.resourceDao.query("select obj.resStr from Resource obj where vType=? and status>=0",
				new Object[] { type.toString() }, -1, -1);
	}

	public void reloadAllResource() {
		this.reloadAllResource(ResourceType.ACL);
		this.reloadAllResource(ResourceType.METHOD);
		this.reloadAllResource(ResourceType.ACL);
	}

	public void reloadAllResource(ResourceType type) {
		// 资源不做缓存，getAllResources 每次直接查询
	}

	public Role getRole(Long id) {
		if (id != null) {
			return this.roleDao.get(id);
		}
		return null;
	}

	public Role getRoleByName(String name) {
		if (!name.equals("")) {
			return this.roleDao.getBy("name", name);
		}
		return null;
	}

	/**
	 * conditions must not be null. A missing current page becomes 0 and a missing page size
	 * becomes 10. When there is no page object, the list is built but doList is not called.
	 */
	public IPageList queryPermission(IQueryObject conditions) {
		String query = conditions.getQuery();
		List params = conditions.getParameters();
		GenericPageList pageList = new GenericPageList(Permission.class, query, params, this.permissionDao);
		if (conditions != null) {
			PageObject pageObj = conditions.getPageObj();
			if (pageObj != null) {
				pageList.doList((pageObj.getCurrentPage() == null ? 0 : pageObj.getCurrentPage()),
						(pageObj.getPageSize() == null ? 10 : pageObj.getPageSize()));
			}
		} else
			pageList.doList(0, -1);
		return pageList;
	}

	/**
	 * Same paging defaults as queryPermission, over resources.
	 */
	public IPageList queryResource(IQueryObject conditions) {
		String query = conditions.getQuery();
		List params = conditions.getParameters();
		GenericPageList pageList = new GenericPageList(Resource.class, query, params, this.resourceDao);
		if (conditions != null) {
			PageObject pageObj = conditions.getPageObj();
			if (pageObj != null) {
				pageList.doList((pageObj.getCurrentPage() == null ? 0 : pageObj.getCurrentPage()),
						(pageObj.getPageSize() == null ? 10 : pageObj.getPageSize()));
			}
		} else
			pageList.doList(0, -1);
		return pageList;
	}

	/**
	 * Same paging defaults as queryPermission, over roles.
	 */
	public IPageList queryRole(IQueryObject conditions) {
		String query = conditions.getQuery();
		List params = conditions.getParameters();
		GenericPageList pageList = new GenericPageList(Role.class, query, params, this.roleDao);
		if (conditions != null) {
			PageObject pageObj = conditions.getPageObj();
			if (pageObj != null) {
				pageList.doList((pageObj.getCurrentPage() == null ? 0 : pageObj.getCurrentPage()),
						(pageObj.getPageSize() == null ? 10 : pageObj.getPageSize()));
			}
		} else
			pageList.doList(0, -1);
		return pageList;
	}

	public void recoverPermission(Long id) {
		if (id != null) {
			Permission permission = this.getPermission(id);
			permission.setStatus(0);
		}
	}

	public void recoverResource(Long id) {
		if (id != null) {
			Resource res = this.getResource(id);
			res.setStatus(0);
		}
	}

	public void recoverRole(Long id) {
		if (id != null) {
			Role role = this.getRole(id);
			role.setStatus(0);
		}
	}

	/**
	 * The permission is removed from every linked resource's and role's permission set before the
	 * row is deleted, so no side of the links still holds it.
	 */
	public void removePermission(Long id) {
		if (id != null) {
			Permission p = this.getPermission(id);
			if (p.getResources().size() > 0) {
				for (Resource r : p.getResources()) {
					r.getPermissions().remove(p);
				}
			}
			if (p.getRoles().size() > 0) {
				for (Role r : p.getRoles()) {
					r.getPermissions().remove(p);
				}
			}
			this.permissionDao.remove(id);
		}
	}

	/**
	 * The resource is taken out of each linked permission's resource set before the row is
	 * deleted.
	 */
	public void removeResource(Long id) {
		if (id != null) {
			Resource r = this.getResource(id);
			if (r.getPermissions().size() > 0) {
				for (Permission p : r.getPermissions()) {
					p.getResources().remove(r);
				}
			}
			this.resourceDao.remove(id);
		}
	}

	/**
	 * The role is taken out of each linked permission's role set before deletion; a null
	 * permission set is skipped.
	 */
	public void removeRole(Long id) {
		if (id != null) {
			Role r = this.getRole(id);
			if (r.getPermissions() != null && r.getPermissions().size() > 0) {
				for (Permission p : r.getPermissions()) {
					p.getRoles().remove(r);
				}
			}
			this.roleDao.remove(id);
		}

	}

	/**
	 * Each linked resource is updated first, which recomputes its role names, and then the
	 * permission itself is updated.
	 */
	public void updatePermission(Permission permission) {
		if (permission != null) {
			if (permission.getResources() != null) {
				for (Resource r : permission.getResources()) {
					this.updateResource(r);
				}
			}
			this.permissionDao.update(permission);
		}
	}

	public void updateResource(Resource res) {
		if (res != null) {
			// Collects the names of roles holding any permission that is linked to this resource.
			String jpql = "select obj.name from Role obj,Permission p,Resource r where obj MEMBER OF p.roles and p MEMBER OF r.permissions and r=?";
			List clist = this.query(jpql, new Object[] { res }, 0, -1);
			if (clist != null) {
				// A comma follows every name except the last. Example: roles "admin" and "editor"
				// give "admin,editor", and no roles give an empty string.
				String r = "";
				for (int j = 0; j < clist.size(); j++) {
					r += clist.get(j);
					if (j < clist.size() - 1)
						r += ",";
				}
				res.setRoles(r);
			}
			// havePermission is only ever set to true here; a resource without permissions keeps
			// whatever value it had.
			if (res.getPermissions() != null && res.getPermissions().size() > 0)
				res.setHavePermission(true);
			this.reloadAllResource(res.getType());
			this.resourceDao.update(res);
		}
	}

	public void updateRole(Role role) {
		// The path is the chain of ancestor names, each followed by "@". If the new parent's path
		// starts with this role's path, the parent is this role or one of its descendants. Example:
		// A is "A@" and its child B is "A@B@". Making B the parent of A is rejected because "A@B@"
		// starts with "A@".
		if (role.getParent() != null && role.getParent().getPath() != null && role.getPath() != null) {
			if (role.getParent().getPath().startsWith(role.getPath()))
				throw new RuntimeException("父级部门不能是本部门或子部门!");
		}
		// The path is rebuilt from the possibly new parent before update. Only this role's path
		// changes; child roles keep their stored paths.
		this.parseRole(role);
		if (role != null) {
			this.roleDao.update(role);
		}
		// Every permission from getAllPermissions is updated in turn, which also refreshes the
		// role names of each linked resource.
		List<Permission> ps = role.getAllPermissions();
		if (ps != null) {
			for (Permission p : ps) {
				this.updatePermission(p);
			}
		}
	}

	/**
	 * 设置角色的路径
	 *
	 * @param role
	 */
	private void parseRole(Role role) {
		// Example: a role named "B" under a parent with path "A@" gets "A@B@", and a role named
		// "A" with no parent gets "A@".
		role.setPath((role.getParent() != null ? role.getParent().getPath() : "") + role.getName() + "@");
	}

	/**
	 * 自行拼写jpql，执行select操作
	 *
	 * @param query
	 *            查询语句，以JPQL查询语句为基础
	 * @param params
	 *            查询的对象参数，也可以直接写死值在query字段中
	 * @param begin
	 *            定义开始记录数
	 * @param max
	 *            定义结果集总数
	 * @return 返回结果集
	 */
	public List query(String query, Object[] params, int begin, int max) {
		// Every JPQL select goes through roleDao, even one over other entities, as in
		// updateResource.
		return this.roleDao.query(query, params, begin, max);
	}

	public void doImportPermission(InputStream in, int sheetIndex) {
		// The ress column holds comma-separated resStr values, and parentName names a
		// PermissionGroup.
		String[] fields = new String[] { "name", "sn", "description", "operation", "status", "parentName", "ress" };
		ExcelImport importer = new ExcelImport(in, new ExcelImport.ImportService() {
			@Override
			public void doImport(Map obj) {
				final Permission permission = new Permission();
				// 组装成要保存的权限
				FrameworkEngine.form2Obj(obj, permission, false, true);
				if (!FrameworkEngine.findValidatorManager().getErrors().hasError()) {
					// 查找系统中是否已经存在相同名字的权限
					QueryObject qo = new QueryObject();
					qo.addQuery("obj.name", permission.getName(), "=");
					IPageList pl = SecurityServiceImpl.this.queryPermission(qo);
					// 不存在
					if (pl.getRowCount() < 1) {
						// 判断一下要不要设置父亲
						if (obj.get("parentName") != null) {
							// 查找父亲
							qo = new QueryObject();
							qo.addQuery("obj.name", obj.get("parentName").toString(), "=");

							// The parent is looked up by exact name in PermissionGroup, and at
							// most one row is read (begin 0, max 1).
							List ret = SecurityServiceImpl.this.resourceDao
									.query("select obj from PermissionGroup obj where obj.name=?",
											new Object[] { obj.get("parentName").toString() }, 0, 1);
							if (ret != null && ret.size() > 0) {
								permission.setParent((PermissionGroup) ret.get(0));
							}
						}
						if (obj.get("ress") != null) {
							String ress = obj.get("ress").toString();
							// Example: "a,,b" splits into "a", "" and "b". hasLength skips the
							// empty piece, and any name with no matching resource is ignored.
							String[] ids = ress.split(",");
							for (int i = 0; i < ids.length; i++) {
								if (StringUtils.hasLength(ids[i])) {
									Resource res = getResource(ids[i]);
									if (res != null)
										permission.addResource(res);
								}
							}
						}
						// addPermission resets status to 0, which overrides any value read from
						// the status column.
						SingleTransactionTask task = new SingleTransactionTask() {
							@Override
							public void execute() {
								SecurityServiceImpl.this.addPermission(permission);
							}
						};
						task.run();
					}
				}
			}
		}, fields);

		try {
			importer.setSheetIndex(sheetIndex);
			importer.run();
		} catch (Exception ex) {
			FrameworkEngine.findValidatorManager().addCustomError("msg", "数据进入出错，请检查所选择的文件格式是否正确！",
					ValidateType.Action);
		}
	}

	public void doImportRole(InputStream in, int sheetIndex) {
		// pss holds comma-separated permission names, parentName names a parent role and
		// roleGroupName names a role group.
		String[] fields = new String[] { "title", "name", "description", "status", "parentName", "types", "pss",
				"roleGroupName" };
		ExcelImport importer = new ExcelImport(in, new ExcelImport.ImportService() {
			@Override
			public void doImport(Map obj) {
				final Role role = new Role();
				// 组装成要保存的角色
				FrameworkEngine.form2Obj(obj, role, false, true);
				if (!FrameworkEngine.findValidatorManager().getErrors().hasError()) {
					// 查找系统中是否已经存在相同名字的角色
					QueryObject qo = new QueryObject();
					qo.addQuery("obj.name", role.getName(), "=");
					IPageList pl = SecurityServiceImpl.this.queryRole(qo);
					// 不存在
					if (pl.getRowCount() < 1) {
						// 判断一下要不要设置父亲
						if (obj.get("parentName") != null) {
							// 查找父亲
							qo = new QueryObject();
							qo.addQuery("obj.name", obj.get("parentName").toString(), "=");

							// Only the first role with exactly the parent name becomes the parent;
							// if none matches, the role has no parent.
							List ret = SecurityServiceImpl.this.resourceDao
									.query("select obj from Role obj where obj.name=?",
											new Object[] { obj.get("parentName").toString() }, 0, 1);
							if (ret != null && ret.size() > 0) {
								role.setParent((Role) ret.get(0));
							}
						}
						if (obj.get("pss") != null) {
							String ress = obj.get("pss").toString();
							String[] names = ress.split(",");
							for (int i = 0; i < names.length; i++) {
								if (StringUtils.hasLength(names[i])) {
									// Lookup is by exact name; unknown names are skipped without
									// error.
									Permission permission = getPermissionByName(names[i]);
									if (permission != null)
										role.addPermission(permission);
								}
							}
						}
						if (obj.get("roleGroupName") != null) {
							// 查找角色组
							qo = new QueryObject();
							qo.addQuery("obj.name", obj.get("roleGroupName").toString(), "=");

							List ret = SecurityServiceImpl.this.resourceDao
									.query("select obj from RoleGroup obj where obj.name=?",
											new Object[] { obj.get("roleGroupName").toString() }, 0, 1);
							if (ret != null && ret.size() > 0) {
								// The role group is linked only when one with exactly this name
								// exists.
								role.setRoleGroup((RoleGroup) ret.get(0));
							}
						}
						SingleTransactionTask task = new SingleTransactionTask() {
							@Override
							public void execute() {
								// addRole resets status to 0 and builds the path from the parent
								// set above.
								SecurityServiceImpl.this.addRole(role);
							}
						};
						task.run();
					}
				}
			}
		}, fields);

		try {
			importer.setSheetIndex(sheetIndex);
			importer.run();
		} catch (Exception ex) {
			// Unlike the other imports, this one also prints the stack trace before recording the
			// "msg" error.
			ex.printStackTrace();
			FrameworkEngine.findValidatorManager().addCustomError("msg", "数据进入出错，请检查所选择的文件格式是否正确！",
					ValidateType.Action);
		}
	}

	public boolean isExistPermission(String name) {
		// Returns true whenever a permission with this exact name exists, including one whose
		// status is -1.
		Permission p = permissionDao.getBy("name", name);
		if (p != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 执行命名查询
	 *
	 * @param query
	 *            命名查询
	 * @param params
	 *            查询的对象参数
	 * @param begin
	 *            定义开始记录数
	 * @param max
	 *            定义结果集总数
	 * @return 返回结果集
	 */
	public List querySql(String query, Object[] params, int begin, int max) {
		// Runs a named query, not inline JPQL, through roleDao with the same begin and max paging
		// as query.
		return this.roleDao.executeNamedQuery(query, params, begin, max);
	}

}
