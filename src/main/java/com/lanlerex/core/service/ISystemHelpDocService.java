/*
 * CRUD contract for help documents: add returns the new id, delete and update report success as
 * booleans, and listing is paged through a query object.
 */
package com.lanlerex.core.service;

import com.pelrodor.core.support.query.IQueryObject;
import com.pelrodor.web.tools.IPageList;
import com.lanlerex.core.domain.SystemHelpDoc;

import java.io.Serializable;
import java.util.List;

public interface ISystemHelpDocService {
	public Long addSystemHelpDoc(SystemHelpDoc systemHelpDoc);
	public SystemHelpDoc getSystemHelpDoc(Long id);
	public boolean delSystemHelpDoc(Long id);
	public boolean batchDelSystemHelpDocs(List<Serializable> ids);
	/**
	 * Returns one page of documents matching the query object's conditions.
	 */
	public IPageList getSystemHelpDocBy(IQueryObject queryObject);
	//读取指定帮助文档的html内容
	public String getHelpDocContent(Long id);
	public boolean updateSystemHelpDoc(Long id,SystemHelpDoc systemHelpDoc);
}
