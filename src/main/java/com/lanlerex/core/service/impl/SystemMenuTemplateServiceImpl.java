/*
 * Manages menu templates and the trees of template items under them. Plain create, read, update
 * and paging go straight to the DAO. Deleting a template first unlinks and deletes its items.
 * Building a template from the system menus, or copying one template into another, walks a tree
 * depth-first and saves each item before its children, so a child can find its parent's item by
 * template and menu. Spreadsheet import turns each valid row into a template unless a template
 * with that title already exists.
 */
package com.lanlerex.core.service.impl;

import com.pelrodor.core.support.query.IQueryObject;
import com.pelrodor.core.support.query.QueryObject;
import com.pelrodor.core.support.query.QueryUtil;
import com.pelrodor.web.core.FrameworkEngine;
import com.pelrodor.web.tools.IPageList;
import com.pelrodor.web.validate.ValidateType;
import com.lanlerex.core.dao.ISystemMenuTemplateDAO;
import com.lanlerex.core.domain.SystemMenu;
import com.lanlerex.core.domain.SystemMenuTemplate;
import com.lanlerex.core.domain.SystemMenuTemplateItem;
import com.lanlerex.core.service.ExcelImport;
import com.lanlerex.core.service.ISystemMenuTemplateItemService;
import com.lanlerex.core.service.ISystemMenuTemplateService;
import com.lanlerex.core.service.SingleTransactionTask;

import java.io.InputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class SystemMenuTemplateServiceImpl implements ISystemMenuTemplateService {
	/**
	 * Used both for template CRUD and for raw HQL over SystemMenuTemplateItem and SystemMenu.
	 */
	private ISystemMenuTemplateDAO systemMenuTemplateDao;
	private ISystemMenuTemplateItemService menuTemplateItemService;

	public void setSystemMenuTemplateDao(ISystemMenuTemplateDAO systemMenuTemplateDao) {
		this.systemMenuTemplateDao = systemMenuTemplateDao;
	}

	public void setMenuTemplateItemService(ISystemMenuTemplateItemService menuTemplateItemService) {
		this.menuTemplateItemService = menuTemplateItemService;
	}

	/**
	 * Returns the id present on the template after save, or null when none was set.
	 */
	public Long addSystemMenuTemplate(SystemMenuTemplate systemMenuTemplate) {
		systemMenuTemplateDao.save(systemMenuTemplate);
		if (systemMenuTemplate != null && systemMenuTemplate.getId() != null) {
			return systemMenuTemplate.getId();
		} else {
			return null;
		}
	}

	public SystemMenuTemplate getSystemMenuTemplate(Long id) {
		return systemMenuTemplateDao.get(id);
	}

	/**
	 * The bulk update clears every item's parent within the template first, so no item still
	 * points at another while they are deleted one at a time below.
	 */
	public boolean delSystemMenuTemplate(Long id) {
		SystemMenuTemplate systemMenuTemplate = this.getSystemMenuTemplate(id);
		systemMenuTemplateDao.batchUpdate("UPDATE SystemMenuTemplateItem obj  set obj.parent = NULL where obj.template=?", new Object[] { systemMenuTemplate });
		// Only the ids are selected; each item is then deleted through the item service inside its
		// own SingleTransactionTask run.
		List list = systemMenuTemplateDao.query("select obj.id from SystemMenuTemplateItem obj where obj.template=?", new Object[] { systemMenuTemplate }, 0, -1);
		if (list != null && !list.isEmpty()) {
			for (int i = 0; i < list.size(); i++) {
				final Long itemId = (Long) list.get(i);
				new SingleTransactionTask() {
					public void execute() {
						menuTemplateItemService.delSystemMenuTemplateItem(itemId);
					}
				}.run();
			}
		}
		// The template row is removed only when the lookup found it; an unknown id returns false,
		// though the item steps above have already run.
		if (systemMenuTemplate != null) {
			systemMenuTemplateDao.remove(id);
			return true;
		}
		return false;
	}

	/**
	 * Always returns true, whatever each delete reports; an id that is not a Long throws
	 * ClassCastException.
	 */
	public boolean batchDelSystemMenuTemplates(List<Serializable> systemMenuTemplateIds) {
		for (Serializable id : systemMenuTemplateIds) {
			delSystemMenuTemplate((Long) id);
		}
		return true;
	}

	public IPageList getSystemMenuTemplateBy(IQueryObject queryObject) {
		return QueryUtil.query(queryObject, SystemMenuTemplate.class, systemMenuTemplateDao);
	}

	/**
	 * A null id changes nothing and returns false; otherwise the given id replaces any id the
	 * object carried.
	 */
	public boolean updateSystemMenuTemplate(Long id, SystemMenuTemplate systemMenuTemplate) {
		if (id != null) {
			systemMenuTemplate.setId(id);
			systemMenuTemplateDao.update(systemMenuTemplate);
			return true;
		}
		return false;
	}

	/**
	 * Depth-first, parents before children: for a menu A with child B, A's item is saved, then B
	 * looks up the item for (template, A) and attaches to it. If no match is found, the parent
	 * stays as the item service built it.
	 */
	private void createSystemMenuTemplateItem(SystemMenuTemplate template, SystemMenu menu) {
		SystemMenuTemplateItem item = menuTemplateItemService.buildSystemMenuTemplateItem(menu);
		item.setTemplate(template);
		if (menu.getParent() != null) {
			// 找当前的父模版项
			QueryObject qo = new QueryObject();
			qo.addQuery("obj.template", template, "=");
			qo.addQuery("obj.menu", menu.getParent(), "=");
			// When several items match, the first one is used.
			List ret = menuTemplateItemService.getSystemMenuTemplateItemBy(qo).getResult();
			if (ret != null && ret.size() > 0) {
				item.setParent((SystemMenuTemplateItem) ret.get(0));
			}
		}

		// Saved before the recursion so the children's parent lookup can find this item.
		new SingleTransactionTask() {
			public void execute() {
				menuTemplateItemService.addSystemMenuTemplateItem(item);
			}
		}.run();

		if (menu.getChildren() != null && !menu.getChildren().isEmpty()) {
			for (SystemMenu m : menu.getChildren()) {
				this.createSystemMenuTemplateItem(template, m);
			}
		}
	}

	/**
	 * The template is saved first so item queries can use it; then each top-level menu seeds a
	 * recursive build. The same object passed in is returned.
	 */
	public SystemMenuTemplate createBySystemMenu(final SystemMenuTemplate template) {
		new SingleTransactionTask() {
			public void execute() {
				addSystemMenuTemplate(template);
			}
		}.run();

		QueryObject qo = new QueryObject();
		// The clause is added without a value, so it contributes no parameter; it selects menus
		// with no parent.
		qo.addQuery("obj.parent is EMPTY", null);
		qo.setPageSize(-1);

		System.out.println("创建:");
		List list = systemMenuTemplateDao.query("select obj from SystemMenu obj where " + qo.getQuery(), qo.getParameters().toArray(), 0, -1);
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				SystemMenu menu = (SystemMenu) list.get(i);
				this.createSystemMenuTemplateItem(template, menu);
			}
		}
		return template;
	}

	/**
	 * Copies an existing item tree with the same parent-first order. The parent is cleared so the
	 * copy never keeps a link into the source template, and it is set only when the target already
	 * holds an item for the source parent's menu.
	 */
	private void createSystemMenuTemplateItem(SystemMenuTemplate template, SystemMenuTemplateItem menu) {
		SystemMenuTemplateItem item = menuTemplateItemService.copySystemMenuTemplateItem(menu);
		item.setTemplate(template);
		item.setParent(null);
		if (menu.getParent() != null) {
			// 找当前的父模版项
			QueryObject qo = new QueryObject();
			qo.addQuery("obj.template", template, "=");
			qo.addQuery("obj.menu", menu.getParent().getMenu(), "=");
			List ret = menuTemplateItemService.getSystemMenuTemplateItemBy(qo).getResult();
			if (ret != null && ret.size() > 0) {
				item.setParent((SystemMenuTemplateItem) ret.get(0));
			}
		}

		new SingleTransactionTask() {
			public void execute() {
				menuTemplateItemService.addSystemMenuTemplateItem(item);
			}
		}.run();

		if (menu.getChildren() != null && !menu.getChildren().isEmpty()) {
			for (SystemMenuTemplateItem m : menu.getChildren()) {
				this.createSystemMenuTemplateItem(template, m);
			}
		}
	}

	/**
	 * 复制
	 */
	public void copy(SystemMenuTemplate source, final SystemMenuTemplate target) {
		// Only the source's root items are listed; their descendants are reached through
		// getChildren in the recursion. The target is not saved here, only referenced.
		QueryObject qo = new QueryObject();
		qo.addQuery("obj.parent is EMPTY", null);
		qo.addQuery("obj.template", source, "=");
		qo.setPageSize(-1);
		List list = menuTemplateItemService.getSystemMenuTemplateItemBy(qo).getResult();
		if (list != null && !list.isEmpty()) {
			for (int i = 0; i < list.size(); i++) {
				SystemMenuTemplateItem item = (SystemMenuTemplateItem) list.get(i);
				this.createSystemMenuTemplateItem(target, item);
			}
		}
	}

	/**
	 * 
	 * @param in
	 * @param sheetIndex
	 *            导入表中的第几个工作簿
	 */
	public void doImport(InputStream in, int sheetIndex) {
		// Field names handed to ExcelImport together with the per-row callback.
		final String[] fields = { "title", "intro", "status", "sequence" };
		ExcelImport im = new ExcelImport(in, new ExcelImport.ImportService() {
			public void doImport(Map obj) {
				final SystemMenuTemplate template = new SystemMenuTemplate();
				// A row whose binding leaves validation errors is skipped without saving.
				FrameworkEngine.form2Obj(obj, template, false, true);
				if (!FrameworkEngine.findValidatorManager().getErrors().hasError()) {
					QueryObject qo = new QueryObject();
					qo.addQuery("obj.title", template.getTitle(), "=");
					// Deduplication is by exact title: the row is inserted only when no template
					// has it yet.
					if (getSystemMenuTemplateBy(qo).getRowCount() < 1) {
						new SingleTransactionTask() {
							public void execute() {
								addSystemMenuTemplate(template);
							}
						}.run();
					}
				}
			}
		}, fields);
		// Any exception from selecting the sheet or reading it becomes a validation error under
		// "msg" and is not rethrown.
		try {
			im.setSheetIndex(sheetIndex);
			im.run();
		} catch (Exception e) {
			FrameworkEngine.findValidatorManager().addCustomError("msg", "数据进入出错，请检查所选择的文件格式是否正确！", ValidateType.Action);
		}
	}
}
