/*
 * Contract for managing system menus: CRUD by id, lookup by sn, paged search, moving one menu
 * relative to another, importing menus from a stream, and removing a deleted role from the menus.
 */
package com.lanlerex.core.service;

import com.pelrodor.core.support.query.IQueryObject;
import com.pelrodor.web.tools.IPageList;
import com.lanlerex.core.domain.SystemMenu;
import com.lanlerex.security.domain.Role;

import java.io.InputStream;
import java.io.Serializable;
import java.util.List;

public interface ISystemMenuService {
	public Long addSystemMenu(SystemMenu systemMenu);
	public SystemMenu getSystemMenu(Long id);
	/**
	 * Looks a menu up by its sn value instead of its numeric id.
	 */
	public SystemMenu getSystemMenuBySn(String sn);
	public boolean delSystemMenu(Long id);
	public boolean batchDelSystemMenus(List<Serializable> ids);
	public IPageList getSystemMenuBy(IQueryObject queryObject);
	public boolean updateSystemMenu(SystemMenu systemMenu);
	//移动菜单
	public boolean moveMenu(Long sourceMenuId,Long targetMenuId);
	/**
	 * 导入系统菜单,参见SystemMenuServiceImpl
	 * @param inputStream
	 * @param importMode 标识导入模式：0：以覆盖方式导入；1：以追加方式导入，同名文件保留
	 */
	public void doImport(InputStream inputStream,int importMode);
	/**
	 * 角色删掉后自动把角色包含的角色从系统菜单删掉
	 */
	public void updateSystemMenuTheRoles(Role delRole);
}
