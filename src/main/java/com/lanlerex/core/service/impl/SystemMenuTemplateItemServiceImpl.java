/*
 * Keeps SystemMenuTemplateItem records in line with their templates and system menus. Besides
 * plain CRUD and paged queries through the injected DAO, it builds a text key from an item's menu
 * sn, template title, title and appClass (getUniqueCode), parses it back (parseUniqueCode), and
 * uses it to find an existing item during spreadsheet import and to resolve parent items. The
 * batch methods copy changes from a SystemMenu onto its template items: they create one item per
 * template under the parent menu's items, copy appClass, otherScripts and params with one bulk
 * update, or delete every item for a menu. copyBaseMenu supplies the shared BaseMenu fields for
 * building and copying items.
 */
package com.lanlerex.core.service.impl;

import com.pelrodor.core.support.query.IQueryObject;
import com.pelrodor.core.support.query.QueryObject;
import com.pelrodor.core.support.query.QueryUtil;
import com.pelrodor.util.StringUtils;
import com.pelrodor.web.core.FrameworkEngine;
import com.pelrodor.web.tools.IPageList;
import com.pelrodor.web.validate.ValidateType;
import com.lanlerex.core.dao.ISystemMenuTemplateItemDAO;
import com.lanlerex.core.domain.BaseMenu;
import com.lanlerex.core.domain.SystemMenu;
import com.lanlerex.core.domain.SystemMenuTemplate;
import com.lanlerex.core.domain.SystemMenuTemplateItem;
import com.lanlerex.core.service.ExcelImport;
import com.lanlerex.core.service.ISystemMenuTemplateItemService;
import com.lanlerex.core.service.SingleTransactionTask;
import com.lanlerex.security.domain.Role;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SystemMenuTemplateItemServiceImpl implements ISystemMenuTemplateItemService {
	protected ISystemMenuTemplateItemDAO systemMenuTemplateItemDao;

	public void setSystemMenuTemplateItemDao(ISystemMenuTemplateItemDAO systemMenuTemplateItemDao) {
		this.systemMenuTemplateItemDao = systemMenuTemplateItemDao;
	}

	/**
	 * The given id overrides any id on the item. A null id returns false and nothing is updated.
	 */
	public boolean updateSystemMenuTemplateItem(Long id, SystemMenuTemplateItem systemMenuTemplateItem) {
		if (id != null) {
			systemMenuTemplateItem.setId(id);
			systemMenuTemplateItemDao.update(systemMenuTemplateItem);
			return true;
		} else
			return false;
	}

	public Long addSystemMenuTemplateItem(SystemMenuTemplateItem systemMenuTemplateItem) {
		systemMenuTemplateItemDao.save(systemMenuTemplateItem);
		return systemMenuTemplateItem.getId();
	}

	public SystemMenuTemplateItem getSystemMenuTemplateItem(Long id) {
		return systemMenuTemplateItemDao.get(id);
	}

	public boolean delSystemMenuTemplateItem(Long id) {
		SystemMenuTemplateItem systemMenuTemplateItem = this.getSystemMenuTemplateItem(id);
		if (systemMenuTemplateItem != null) {
			systemMenuTemplateItemDao.remove(id);
			return true;
		} else
			return false;
	}

	/**
	 * The result of each delete is ignored, so this returns true whatever was found.
	 */
	public boolean batchDelSystemMenuTemplateItems(List<Serializable> systemMenuTemplateItemIds) {
		for (Serializable id : systemMenuTemplateItemIds) {
			this.delSystemMenuTemplateItem((Long) id);
		}
		return true;
	}

	public IPageList getSystemMenuTemplateItemBy(IQueryObject queryObject) {
		return QueryUtil.query(queryObject, SystemMenuTemplateItem.class, systemMenuTemplateItemDao);
	}

	/**
	 * A menu with sn "a", template "T", no title and appClass "X" gives
	 * "SystemMenu:a;Template:T;Title:;AppClass:X". Missing parts become empty values after their
	 * label.
	 */
	public String getUniqueCode(SystemMenuTemplateItem menu) {
		String s = "";
		s += "SystemMenu:" + (menu.getMenu() != null ? menu.getMenu().getSn() : "") + ";";
		s += "Template:" + (menu.getTemplate() != null ? menu.getTemplate().getTitle() : "") + ";";
		s += "Title:" + (StringUtils.hasLength(menu.getTitle()) ? menu.getTitle() : "") + ";";
		s += "AppClass:" + (StringUtils.hasLength(menu.getAppClass()) ? menu.getAppClass() : "");
		return s;
	}

	/**
	 * The string is split on ";" and then each part on ":". For example, "Title:" splits into just
	 * "Title" because trailing empty strings are dropped, so it maps to null. Parts that are empty
	 * after splitting are skipped.
	 */
	public Map<String, String> parseUniqueCode(String s) {
		String[] ms = s.split(";");
		Map map = new HashMap<String, String>();
		if (ms != null) {
			for (int i = 0; i < ms.length; i++) {
				if (StringUtils.hasLength(ms[i])) {
					String[] ts = ms[i].split(":");
					if (ts != null && ts.length > 0) {
						map.put(ts[0], ts.length > 1 ? ts[1] : null);
					}
				}
			}
			return map;
		}
		return map;
	}

	/**
	 * 通过唯一键 查询SystemMenuTemplateItem对象
	 *
	 * @param code
	 * @return
	 */
	protected SystemMenuTemplateItem getSystemMenuTemplateItemByUniqueCode(String code) {
		Map<String, String> map = parseUniqueCode(code);
		if (!map.isEmpty()) {
			QueryObject qo = new QueryObject();
			if (StringUtils.hasLength(map.get("SystemMenu"))) {
				qo.addQuery("obj.menu.sn", map.get("SystemMenu"), "=");
			} else {
				qo.addQuery("obj.menu is EMPTY", null);
			}
			if (StringUtils.hasLength(map.get("Template"))) {
				qo.addQuery("obj.template.title", map.get("Template"), "=");
			} else {
				qo.addQuery("obj.template is EMPTY", null);
			}
			if (StringUtils.hasLength(map.get("Title"))) {
				qo.addQuery("obj.title", map.get("Title"), "=");
			} else {
				qo.addQuery("(obj.title is null or obj.title =?)", new Object[] {""});
			}
			if (StringUtils.hasLength(map.get("AppClass"))) {
				qo.addQuery("obj.appClass", map.get("AppClass"), "=");
			} else {
				qo.addQuery("(obj.appClass is null or obj.appClass =?)", new Object[] {""});
			}
			List list = this.getSystemMenuTemplateItemBy(qo).getResult();
			if (list != null && list.size() > 0) {
				return (SystemMenuTemplateItem) list.get(0);
			}
		}
		return null;
	}

	// 导入新的系统菜单模板条目
	public void doImport(InputStream in, int sheetIndex) {
		// The column order of the sheet. templateTitle, menuSn and parentCode are resolved by
		// lookups below, not bound directly.
		String[] fields = new String[] {"templateTitle", "menuSn", "title", "url", "types", "sequence", "appClass", "otherScripts", "pack",
				"icon", "status", "params", "fee", "trs", "parentCode"};
		@SuppressWarnings("rawtypes")
		ExcelImport im = new ExcelImport(in, new ExcelImport.ImportService() {
			@SuppressWarnings("unchecked")
			public void doImport(Map obj) {
				// 在这里将vo对象转换成domain对象
				SystemMenuTemplateItem menu = new SystemMenuTemplateItem();
				menu.setAppClass((String) obj.get("appClass"));
				menu.setTitle((String) obj.get("title"));
				if (obj.get("templateTitle") != null) {
					List ret = systemMenuTemplateItemDao.query("select obj from SystemMenuTemplate obj where obj.title=?",
							new Object[] {obj.get("templateTitle")}, 0, 1);
					if (ret != null && ret.size() > 0)
						menu.setTemplate((SystemMenuTemplate) ret.get(0));
					else {
						// A missing template only prints a message. The row goes on with a null
						// template, which then matches items that have no template.
						System.out.println("找不到模板:" + obj.get("templateTitle"));
					}
				}
				if (obj.get("menuSn") != null) {
					List ret = systemMenuTemplateItemDao.query("select obj from SystemMenu obj where obj.sn=?", new Object[] {
							obj.get("menuSn")}, 0, 1);
					if (ret != null && ret.size() > 0)
						menu.setMenu((SystemMenu) ret.get(0));
				}
				SystemMenuTemplateItem m = getSystemMenuTemplateItemByUniqueCode(getUniqueCode(menu));
				if (m == null) {
					m = new SystemMenuTemplateItem();
				}
				final SystemMenuTemplateItem item = m;
				FrameworkEngine.form2Obj(obj, item, false, true);
				// Menu and template are set again after form2Obj so the saved item keeps the
				// looked-up entities.
				item.setMenu(menu.getMenu());
				item.setTemplate(menu.getTemplate());
				if (!FrameworkEngine.findValidatorManager().getErrors().hasError()) {
					if (obj.get("parentCode") != null) {
						// parentCode must be a unique-code string in the getUniqueCode format. A
						// parent not yet stored resolves to null.
						item.setParent(getSystemMenuTemplateItemByUniqueCode(obj.get("parentCode").toString()));
					}
					if (obj.get("trs") != null) {
						List<Role> rs = new ArrayList<Role>();
						String ress = obj.get("trs").toString();
						String[] names = ress.split(",");
						for (int i = 0; i < names.length; i++) {
							if (StringUtils.hasLength(names[i])) {
								List ret = systemMenuTemplateItemDao.query("select obj from Role obj where obj.name=?",
										new Object[] {names[i]}, 0, 1);
								if (ret != null && ret.size() > 0)
									rs.add((Role) ret.get(0));

							}
						}
						// Unlike the menu import, roles here replace the item's whole role list.
						item.setTheRoles(rs);
					}

					new SingleTransactionTask() {
						@Override
						public void execute() {
							if (item.getId() == null) {
								addSystemMenuTemplateItem(item);
							} else {
								updateSystemMenuTemplateItem(item.getId(), item);
							}
						}
					}.run();

				}
			}
		}, fields);
		try {
			// The sheet index is set before run so the chosen sheet is the one read.
			im.setSheetIndex(sheetIndex);
			im.run();
		} catch (Exception e) {
			e.printStackTrace();
			FrameworkEngine
					.findValidatorManager()
					.addCustomError(
							"msg",
							"\u6570\u636e\u8fdb\u5165\u51fa\u9519\uff0c\u8bf7\u68c0\u67e5\u6240\u9009\u62e9\u7684\u6587\u4ef6\u683c\u5f0f\u662f\u5426\u6b63\u786e\uff01",
							ValidateType.Action);
		}
	}

	/**
	 * Copies ten BaseMenu fields from the first argument into the second. Menu, template, parent
	 * and roles are not copied, so callers set those themselves.
	 */
	protected void copyBaseMenu(BaseMenu newSystemMenu, BaseMenu stt) {
		stt.setAppClass(newSystemMenu.getAppClass());
		stt.setOtherScripts(newSystemMenu.getOtherScripts());
		stt.setParams(newSystemMenu.getParams());
		stt.setTitle(newSystemMenu.getTitle());
		stt.setIcon(newSystemMenu.getIcon());
		stt.setFee(newSystemMenu.getFee());
		stt.setStatus(newSystemMenu.getStatus());
		stt.setPack(newSystemMenu.getPack());
		stt.setTypes(newSystemMenu.getTypes());
		stt.setSequence(newSystemMenu.getSequence());
	}

	/**
	 * The new item's template and parent are left unset for the caller. The menu's roles are added
	 * to the item's own role collection.
	 */
	public SystemMenuTemplateItem buildSystemMenuTemplateItem(SystemMenu newSystemMenu) {
		SystemMenuTemplateItem stt = new SystemMenuTemplateItem();
		stt.setMenu(newSystemMenu);
		// 设置相应的角色
		if (newSystemMenu.getTheRoles() != null) {
			stt.getTheRoles().addAll(newSystemMenu.getTheRoles());
		}
		copyBaseMenu(newSystemMenu, stt);
		return stt;
	}

	/**
	 * 复制一个系统菜单项到模板条目里面
	 *
	 * @param newSystemMenu
	 */
	public SystemMenuTemplateItem copySystemMenuTemplateItem(SystemMenuTemplateItem newSystemMenu) {
		SystemMenuTemplateItem stt = new SystemMenuTemplateItem();
		stt.setMenu(newSystemMenu.getMenu());
		stt.getTheRoles().addAll(newSystemMenu.getTheRoles());
		copyBaseMenu(newSystemMenu, stt);
		return stt;
	}

	@SuppressWarnings("unchecked")
	public boolean batchAddSystemMenuTemplateItems(SystemMenu newSystemMenu) {
		// A top-level menu gets one item with no template or parent. Otherwise one item is added
		// for each template item that points at the parent menu, and each new item takes that
		// item's template and uses it as its parent. If there are none, nothing is added, but true
		// is still returned.
		if (newSystemMenu.getParent() == null) {// 顶级菜单,简单处理
			SystemMenuTemplateItem systemMenuTemplateItem = buildSystemMenuTemplateItem(newSystemMenu);
			addSystemMenuTemplateItem(systemMenuTemplateItem);
		} else {
			List list = systemMenuTemplateItemDao.query(
					"SELECT obj FROM SystemMenuTemplateItem obj WHERE obj.menu = ?", new Object[] {newSystemMenu.getParent()}, 0,
					-1);
			if (list != null && !list.isEmpty()) {
				for (Object obj : list) {
					SystemMenuTemplateItem stt = (SystemMenuTemplateItem) obj;
					SystemMenuTemplateItem systemMenuTemplateItem = buildSystemMenuTemplateItem(newSystemMenu);
					systemMenuTemplateItem.setTemplate(stt.getTemplate());
					systemMenuTemplateItem.setParent(stt);
					addSystemMenuTemplateItem(systemMenuTemplateItem);

				}
				return true;
			}

		}
		return true;
	}

	/**
	 * One bulk JPQL update copies appClass, otherScripts and params from the new menu onto every
	 * item that references it. The parameter order must follow the placeholders.
	 */
	public boolean batchUpdateSystemMenuTemplateItems(SystemMenu newSystemMenu, SystemMenu oldSystemMenu) {
		StringBuffer jpqlSystemMenuTemplateItem = new StringBuffer(
				"UPDATE SystemMenuTemplateItem st SET st.appClass = ? , st.otherScripts = ? ,st.params = ?  WHERE st.menu = ?");
		List<Object> params = new ArrayList<Object>();
		params.add(newSystemMenu.getAppClass());
		params.add(newSystemMenu.getOtherScripts());
		params.add(newSystemMenu.getParams());
		params.add(newSystemMenu);
		systemMenuTemplateItemDao.batchUpdate(jpqlSystemMenuTemplateItem.toString(), params.toArray());
		return true;
	}

	/**
	 * Deletes with one bulk statement and returns true only when at least one row was removed.
	 */
	public boolean batchDeleteSystemMenuTemplateItems(Long systemMenuId) {
		Integer deleteRow = systemMenuTemplateItemDao.batchUpdate("DELETE SystemMenuTemplateItem obj where obj.menu.id = ? ",
				new Object[] {systemMenuId});
		if (deleteRow.intValue() > 0) {
			return true;
		}
		return false;
	}
}
