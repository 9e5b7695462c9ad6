/*
 * Manages SystemMenu records: create, update, delete, lookup by id or sn, and paged queries
 * through an injected ISystemMenuDAO. Before a menu is added or updated, parseSystemMenu fills in
 * a missing sequence from the highest sequence already stored. doImport reads spreadsheet rows
 * into maps keyed by a fixed column list, turns each row into a new or existing menu, resolves its
 * parent, permissions and roles by name, and saves each row in its own SingleTransactionTask.
 * updateSystemMenuTheRoles adds or removes a role on stored menus by comparing the role's
 * permission ids with each menu's permissions.
 */
package com.lanlerex.core.service.impl;

import com.pelrodor.core.support.query.IQueryObject;
import com.pelrodor.core.support.query.QueryObject;
import com.pelrodor.core.support.query.QueryUtil;
import com.pelrodor.util.StringUtils;
import com.pelrodor.web.core.FrameworkEngine;
import com.pelrodor.web.tools.IPageList;
import com.pelrodor.web.validate.ValidateType;
import com.lanlerex.core.dao.ISystemMenuDAO;
import com.lanlerex.core.domain.SystemMenu;
import com.lanlerex.core.service.ExcelImport;
import com.lanlerex.core.service.ISystemMenuService;
import com.lanlerex.core.service.SingleTransactionTask;
import com.lanlerex.security.domain.Permission;
import com.lanlerex.security.domain.Role;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SystemMenuServiceImpl implements ISystemMenuService {
	private ISystemMenuDAO systemMenuDao;

	public void setSystemMenuDao(ISystemMenuDAO systemMenuDao) {
		this.systemMenuDao = systemMenuDao;
	}

	/**
	 * The sequence is filled in before save, so a menu saved through this method always has one.
	 */
	public Long addSystemMenu(SystemMenu systemMenu) {
		parseSystemMenu(systemMenu);
		systemMenuDao.save(systemMenu);
		if (systemMenu != null && systemMenu.getId() != null) {
			return systemMenu.getId();
		} else {
			return null;
		}

	}

	public SystemMenu getSystemMenu(Long id) {
		return systemMenuDao.get(id);
	}

	public SystemMenu getSystemMenuBySn(String sn) {
		return systemMenuDao.getBy("sn", sn);
	}

	/**
	 * Success is judged by reading the id again after remove: true only when the menu can no
	 * longer be loaded.
	 */
	public boolean delSystemMenu(Long id) {
		systemMenuDao.remove(id);
		// 删除后再查询一次，查不到即删除成功
		SystemMenu systemMenu = this.getSystemMenu(id);
		if (systemMenu == null) {
			return true;
		}
		return false;
	}

	/**
	 * Each result from delSystemMenu is ignored, so this always returns true once the loop
	 * finishes.
	 */
	public boolean batchDelSystemMenus(List<Serializable> systemMenuIds) {
		for (Serializable id : systemMenuIds) {
			this.delSystemMenu((Long) id);
		}
		return true;
	}

	/**
	 * A null query object is replaced by an empty QueryObject, so callers get an unfiltered page
	 * instead of passing null on.
	 */
	public IPageList getSystemMenuBy(IQueryObject properties) {
		if (properties == null) {
			properties = new QueryObject();
		}
		return QueryUtil.query(properties, SystemMenu.class, systemMenuDao);
	}

	/**
	 * Returns true even when the menu is null and nothing is updated.
	 */
	public boolean updateSystemMenu(SystemMenu systemMenu) {
		parseSystemMenu(systemMenu);
		if (systemMenu != null) {
			systemMenuDao.update(systemMenu);
		}
		return true;
	}

	/**
	 * 处理菜单项的序号问题
	 *
	 * @param menu
	 */
	private void parseSystemMenu(SystemMenu menu) {
		if (menu.getSequence() == null) {
			QueryObject qo = new QueryObject();
			qo.setPageSize(1); // 只需要获取一条数据，因为此数据是排序号最大的
			qo.setOrderBy("sequence");
			qo.setOrderType("desc");
			if (menu.getParent() != null) {
				qo.addQuery("obj.parent", menu.getParent(), "=");
			}
			List list = this.getSystemMenuBy(qo).getResult();
			if (list != null && list.size() > 0) {
				// 获取到当前的最后排序号并加1
				SystemMenu m = (SystemMenu) list.get(0);
				menu.setSequence(m.getSequence() + 1);
			} else {
				menu.setSequence(1);
			}
		}

	}

	/**
	 * The source menu's parent is replaced by the target. If the target id is not found, the
	 * parent becomes null. The update goes through updateSystemMenu, so the sequence rules apply
	 * again.
	 */
	public boolean moveMenu(Long sourceMenuId, Long targetMenuId) {
		// 自定义树状菜单拖拽后树状更新
		if ((sourceMenuId != null) && (targetMenuId != null)) {
			SystemMenu sourceMenu = this.getSystemMenu(sourceMenuId);
			SystemMenu targetMenu = this.getSystemMenu(targetMenuId);
			if (sourceMenu == null)
				return false;
			sourceMenu.setParent(targetMenu);
			updateSystemMenu(sourceMenu);
			return true;
		} else
			return false;
	}

	// 导入新的系统菜单
	public void doImport(InputStream in, final int importMode) {
		// The order of these names is the order of the spreadsheet columns, and each row arrives
		// as a map keyed by them.
		String[] fields = new String[] {"sn", "title", "url", "types", "sequence", "appClass", "otherScripts", "pack", "icon", "status",
				"params", "fee", "vrtype", "parentSn", "system","actionClass", "theRole", "trs","pss"};
		@SuppressWarnings("rawtypes")
		ExcelImport im = new ExcelImport(in, new ExcelImport.ImportService() {
			@SuppressWarnings("unchecked")
			public void doImport(Map obj) {
				// 在这里将vo对象转换成domain对象
				if (obj.get("system") != null) {
					// The "system" column is given as yes/no text and is turned into
					// "true"/"false" so form2Obj can bind it as a boolean.
					if ("是".equalsIgnoreCase(obj.get("system").toString())) {
						obj.put("system", "true");
					} else if ("否".equalsIgnoreCase(obj.get("system").toString())) {
						obj.put("system", "false");
					}
				}
				// Rows are matched to stored menus by sn. With importMode 1 an existing menu is
				// skipped. In any other mode its fields are overwritten by the row.
				SystemMenu menu = getSystemMenuBySn(obj.get("sn").toString());
				if (menu == null) {
					menu = new SystemMenu();
				} else if (importMode == 1) {
					// Append mode (1) keeps a stored menu with the same sn as it is.
					return;
				}
				final SystemMenu menuToSave = menu;
				FrameworkEngine.form2Obj(obj, menuToSave, false, true);
				// A row that fails validation during form2Obj is silently skipped, and no save
				// happens.
				if (!FrameworkEngine.findValidatorManager().getErrors().hasError()) {
					if (obj.get("parentSn") != null) {
						// The parent is found by sn only among menus already stored, so a parent
						// row must come earlier in the sheet or exist beforehand. If it is not
						// found, the parent becomes null.
						menuToSave.setParent(getSystemMenuBySn(obj.get("parentSn").toString()));
					}
					if (obj.get("pss") != null) {
						List<Permission> permissions = new ArrayList<Permission>();
						String ress = obj.get("pss").toString();
						// Permission names are separated by commas. Empty entries such as the
						// middle of "a,,b" are skipped, names with no match are dropped, and the
						// resulting list replaces the menu's permissions.
						String[] names = ress.split(",");

						for (int i = 0; i < names.length; i++) {
							if (StringUtils.hasLength(names[i])) {
								List ret = systemMenuDao.query("select obj from Permission obj where obj.name=?", new Object[] {names[i]}, 0,
										1);
								if (ret != null && ret.size() > 0)
									permissions.add((Permission) ret.get(0));

							}
						}
						menuToSave.setPermissions(permissions);
					}
					// 处理关联的角色
					if (obj.get("trs") != null) {
						String ress = obj.get("trs").toString();
						String[] names = ress.split(",");
						for (int i = 0; i < names.length; i++) {
							if (StringUtils.hasLength(names[i])) {
								List ret = systemMenuDao.query("select obj from Role obj where obj.name=?", new Object[] {names[i]},
										0, 1);
								if (ret != null && ret.size() > 0)
									menuToSave.addTheRole((Role) ret.get(0));

							}
						}
					}

					new SingleTransactionTask() {

						@Override
						public void execute() {

							// A null id means the menu was newly created above, so it is added.
							// Otherwise the stored menu is updated. Both paths run
							// parseSystemMenu.
							if (menuToSave.getId() == null) {
								addSystemMenu(menuToSave);
							} else {
								updateSystemMenu(menuToSave);
							}
						}
					}.run();

				}
			}
		}, fields);
		try {
			im.run();
		} catch (Exception e) {
			// Any exception from reading the file is caught and turned into a custom "msg" error
			// of type Action, so the caller sees a validation error instead of an exception.
			FrameworkEngine
					.findValidatorManager()
					.addCustomError(
							"msg",
							"\u6570\u636e\u8fdb\u5165\u51fa\u9519\uff0c\u8bf7\u68c0\u67e5\u6240\u9009\u62e9\u7684\u6587\u4ef6\u683c\u5f0f\u662f\u5426\u6b63\u786e\uff01",
							ValidateType.Action);
		}
	}

	/**
	 * 角色关联菜单权限变更时，更新角色菜单项关联角色
	 *
	 * @param role
	 */
	public void updateSystemMenuTheRoles(Role role) {
		// The role's permission ids are collected first, so each menu permission can be checked by
		// id with contains.
		List<SystemMenu> list = getAllSystemMenu();
		List<Long> rolePermissions = new ArrayList<Long>();
		for (Permission p : role.getPermissions()) {
			rolePermissions.add(p.getId());
		}

		// Menus without permissions are left untouched. Only menus that have permissions can gain
		// or lose the role.
		if (list == null || list.isEmpty()) {
			return;
		}
		for (SystemMenu systemMenu : list) {
			if (systemMenu.getPermissions() == null || systemMenu.getPermissions().isEmpty()) {
				continue;
			}
			// 如果角色拥有此菜单项权限，则加入
			for (Permission p : systemMenu.getPermissions()) {
				boolean exist = false;
				if (rolePermissions.contains(p.getId())) {
					// 找到一个符合即可退出
					exist = true;
					systemMenu.addTheRole(role);
					break;
				}
				// 如果之前是没有这个菜单权限，则将角色从菜单项中移除
				if (!exist) {
					systemMenu.removeTheRole(role);
				} else {
					break;
				}
			}
		}
	}

	/**
	 * 查询出所有的系统资源列表
	 *
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private List<SystemMenu> getAllSystemMenu() {
		// Passing 0 and -1 as the range loads every SystemMenu in one list.
		List<SystemMenu> list = systemMenuDao.query("SELECT obj FROM SystemMenu obj", null, 0, -1);
		return list;
	}

}
