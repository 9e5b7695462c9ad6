/*
 * Provides create, read, update, delete and paged queries for permission groups through an
 * injected DAO, and imports groups from one spreadsheet sheet. The import turns each row into a
 * PermissionGroup and skips any row whose name matches a stored group. For a new group it links
 * the parent found by name, then saves the group through addPermissionGroup inside a
 * SingleTransactionTask. The DAO must be set through the setter before any other method is called.
 */
package com.lanlerex.security.service.impl;

import com.pelrodor.core.support.query.IQueryObject;
import com.pelrodor.core.support.query.QueryObject;
import com.pelrodor.core.support.query.QueryUtil;
import com.pelrodor.web.core.FrameworkEngine;
import com.pelrodor.web.tools.IPageList;
import com.pelrodor.web.validate.ValidateType;
import com.lanlerex.core.service.ExcelImport;
import com.lanlerex.core.service.SingleTransactionTask;
import com.lanlerex.security.dao.IPermissionGroupDAO;
import com.lanlerex.security.domain.PermissionGroup;
import com.lanlerex.security.service.IPermissionGroupService;

import java.io.InputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class PermissionGroupServiceImpl implements IPermissionGroupService {

	private IPermissionGroupDAO permissionGroupDao;

	public void setPermissionGroupDao(IPermissionGroupDAO permissionGroupDao) {
		this.permissionGroupDao = permissionGroupDao;
	}

	/**
	 * Returns the id that the group holds after save, or null when it still has none.
	 */
	public Long addPermissionGroup(PermissionGroup permissionGroup) {
		this.permissionGroupDao.save(permissionGroup);
		if (permissionGroup != null && permissionGroup.getId() != null)
			return permissionGroup.getId();
		return null;
	}

	public PermissionGroup getPermissionGroup(Long id) {
		return this.permissionGroupDao.get(id);
	}

	/**
	 * The lookup comes first, so an unknown id returns false instead of reaching remove.
	 */
	public boolean delPermissionGroup(Long id) {
		PermissionGroup permissionGroup = this.getPermissionGroup(id);
		if (permissionGroup != null) {
			this.permissionGroupDao.remove(id);
			return true;
		}
		return false;
	}

	/**
	 * Always returns true, even when some ids matched no group, because the result of each delete
	 * is ignored. Every element must be a Long or the cast throws ClassCastException.
	 */
	public boolean batchDelPermissionGroups(List<Serializable> permissionGroupIds) {
		for (Serializable id : permissionGroupIds) {
			this.delPermissionGroup((Long) id);
		}
		return true;
	}

	public IPageList getPermissionGroupBy(IQueryObject queryObject) {
		return QueryUtil.query(queryObject, PermissionGroup.class, this.permissionGroupDao);
	}

	/**
	 * A null id returns false and leaves the group untouched; otherwise the given id replaces the
	 * group's own id before update.
	 */
	public boolean updatePermissionGroup(Long id, PermissionGroup permissionGroup) {
		if (id != null) {
			permissionGroup.setId(id);
			this.permissionGroupDao.update(permissionGroup);
			return true;
		}
		return false;
	}

	@Override
	public void doImport(InputStream in, int sheetIndex) {
		// These column names are matched to the spreadsheet columns in this order; form2Obj copies
		// the row's values onto the matching group properties.
		String[] fields = new String[] { "name", "sequence", "parentName" };
		ExcelImport importer = new ExcelImport(in, new ExcelImport.ImportService() {
			@Override
			public void doImport(Map obj) {
				final PermissionGroup permissionGroup = new PermissionGroup();
				// 组装成要保存的权限组
				FrameworkEngine.form2Obj(obj, permissionGroup, false, true);
				// form2Obj records conversion and validation problems in the validator manager,
				// and a row with errors is skipped without being saved.
				if (!FrameworkEngine.findValidatorManager().getErrors().hasError()) {
					// 查找系统中是否已经存在相同名字的权限组
					QueryObject qo = new QueryObject();
					qo.addQuery("obj.name", permissionGroup.getName(), "=");
					// Names are compared for exact equality, and a row whose name already exists
					// is ignored rather than updated.
					IPageList pl = PermissionGroupServiceImpl.this.getPermissionGroupBy(qo);
					// 不存在
					if (pl.getRowCount() < 1) {
						// 判断一下要不要设置父亲
						if (obj.get("parentName") != null) {
							// 查找父亲
							qo = new QueryObject();
							qo.addQuery("obj.name", obj.get("parentName").toString(), "=");
							pl = PermissionGroupServiceImpl.this.getPermissionGroupBy(qo);
							// When several groups share the parent name, the first one returned
							// becomes the parent; an unknown parent name leaves the group without
							// a parent.
							List list = pl.getResult();
							if (list != null && list.size() > 0)
								permissionGroup.setParent((PermissionGroup) list.get(0));
						}
						SingleTransactionTask task = new SingleTransactionTask() {
							@Override
							public void execute() {
								PermissionGroupServiceImpl.this.addPermissionGroup(permissionGroup);
							}
						};
						// The save runs inside its own SingleTransactionTask, one per imported
						// row.
						task.run();
					}
				}
			}
		}, fields);

		// Any exception while reading the sheet is caught and recorded as a custom "msg" error on
		// the validator manager, so the caller gets no exception.
		try {
			importer.setSheetIndex(sheetIndex);
			importer.run();
		} catch (Exception ex) {
			FrameworkEngine.findValidatorManager().addCustomError("msg", "数据进入出错，请检查所选择的文件格式是否正确！",
					ValidateType.Action);
		}
	}
}
