/*
 * Manages system menu templates: CRUD, paged search, stream import with a mode flag, building a
 * template from the menus a user selected, and copying one template's data into another.
 */
package com.lanlerex.core.service;

import com.pelrodor.core.support.query.IQueryObject;
import com.pelrodor.web.tools.IPageList;
import com.lanlerex.core.domain.SystemMenuTemplate;

import java.io.InputStream;
import java.io.Serializable;
import java.util.List;

public interface ISystemMenuTemplateService {
	public Long addSystemMenuTemplate(SystemMenuTemplate systemMenuTemplate);
	public SystemMenuTemplate getSystemMenuTemplate(Long id);
	public boolean delSystemMenuTemplate(Long id);
	public boolean batchDelSystemMenuTemplates(List<Serializable> ids);
	public IPageList getSystemMenuTemplateBy(IQueryObject queryObject);
	public boolean updateSystemMenuTemplate(Long id,SystemMenuTemplate systemMenuTemplate);
	public void doImport(InputStream inputStream,int importMode);
	//根据用户选中的系统菜单对象生成系统权限模板
	public SystemMenuTemplate createBySystemMenu(SystemMenuTemplate smt);
	/**
	 * The target is passed in and nothing is returned, so the copy fills an existing object.
	 */
	public void copy(SystemMenuTemplate source,SystemMenuTemplate target);
}
