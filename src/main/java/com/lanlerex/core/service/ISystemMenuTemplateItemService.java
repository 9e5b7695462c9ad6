/*
 * Manages template items that mirror system menus: besides CRUD and paged search, it builds items
 * from a menu, adds, updates or deletes items in batches as menus change, imports items from a
 * stream, and encodes an item into a unique code string that parseUniqueCode maps back to named
 * parts.
 */
package com.lanlerex.core.service;

import com.pelrodor.core.support.query.IQueryObject;
import com.pelrodor.web.tools.IPageList;
import com.lanlerex.core.domain.SystemMenu;
import com.lanlerex.core.domain.SystemMenuTemplateItem;

import java.io.InputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

public interface ISystemMenuTemplateItemService {
	public Long addSystemMenuTemplateItem(SystemMenuTemplateItem systemMenuTemplateItem);
	public SystemMenuTemplateItem getSystemMenuTemplateItem(Long id);
	public boolean delSystemMenuTemplateItem(Long id);
	public boolean batchDelSystemMenuTemplateItems(List<Serializable> ids);
	public IPageList getSystemMenuTemplateItemBy(IQueryObject queryObject);
	//根据系统菜单的修改，同步系统权限模板项
	public boolean batchUpdateSystemMenuTemplateItems(SystemMenu newMenu,SystemMenu oldMenu);
	public boolean batchAddSystemMenuTemplateItems(SystemMenu sm);
	/**
	 * Takes a single Long id, so the batch delete is keyed by one id rather than a list of ids.
	 */
	public boolean batchDeleteSystemMenuTemplateItems(Long id);
	public boolean updateSystemMenuTemplateItem(Long id,SystemMenuTemplateItem systemMenuTemplateItem);
	//导入
	public void doImport(InputStream inputStream,int importMode);
	//构建唯一标识
	/**
	 * 此代码用于系统角色授权之前构建系统权限的唯一标识，即：菜单部分模块
	 */
	public String getUniqueCode(SystemMenuTemplateItem smti);
	//反解唯一标识
	/**
	 * 
	 * 此代码用于系统角色授权之前反构系统权限的唯一标识，即：菜单部分模块
	 */
 	public Map<String,String> parseUniqueCode(String uniqueCode);
 	//利用系统菜单构建系统权限模板项
 	public SystemMenuTemplateItem buildSystemMenuTemplateItem(SystemMenu sm);
 	/**
 	 * Returns a template item produced from the given one.
 	 */
 	public SystemMenuTemplateItem copySystemMenuTemplateItem(SystemMenuTemplateItem smti);
}
