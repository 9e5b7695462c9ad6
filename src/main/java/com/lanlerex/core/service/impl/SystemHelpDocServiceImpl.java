/*
 * Creates, reads, updates, deletes and runs paged queries on SystemHelpDoc records by handing each
 * call to the ISystemHelpDocDAO set through the setter, which must be called before any other
 * method.
 */
package com.lanlerex.core.service.impl;

import com.pelrodor.core.support.query.IQueryObject;
import com.pelrodor.core.support.query.QueryUtil;
import com.pelrodor.web.tools.IPageList;
import com.lanlerex.core.dao.ISystemHelpDocDAO;
import com.lanlerex.core.domain.SystemHelpDoc;
import com.lanlerex.core.service.ISystemHelpDocService;

import java.io.Serializable;
import java.util.List;

public class SystemHelpDocServiceImpl implements ISystemHelpDocService {
	private ISystemHelpDocDAO systemHelpDocDao;

	public void setSystemHelpDocDao(ISystemHelpDocDAO systemHelpDocDao) {
		this.systemHelpDocDao = systemHelpDocDao;
	}

	/**
	 * Returns the id that save assigned to the document, or null if there is none afterwards.
	 */
	public Long addSystemHelpDoc(SystemHelpDoc systemHelpDoc) {
		systemHelpDocDao.save(systemHelpDoc);
		if (systemHelpDoc != null && systemHelpDoc.getId() != null) {
			return systemHelpDoc.getId();
		} else {
			return null;
		}
	}

	public SystemHelpDoc getSystemHelpDoc(Long id) {
		return systemHelpDocDao.get(id);
	}

	/**
	 * Looks the record up first, so an unknown id gives false and remove is never called for it.
	 */
	public boolean delSystemHelpDoc(Long id) {
		SystemHelpDoc systemHelpDoc = this.getSystemHelpDoc(id);
		if (systemHelpDoc != null) {
			systemHelpDocDao.remove(id);
			return true;
		} else
			return false;
	}

	/**
	 * Each id is cast to Long and deleted one by one. The result of each delete is ignored, so
	 * this returns true even when some ids were not found.
	 */
	public boolean batchDelSystemHelpDocs(List<Serializable> systemHelpDocIds) {
		for (Serializable id : systemHelpDocIds) {
			this.delSystemHelpDoc((Long) id);
		}
		return true;
	}

	public IPageList getSystemHelpDocBy(IQueryObject queryObject) {
		return QueryUtil.query(queryObject, SystemHelpDoc.class, systemHelpDocDao);
	}

	public boolean updateSystemHelpDoc(Long id, SystemHelpDoc systemHelpDoc) {
		if (id != null) {
			systemHelpDoc.setId(id);
			systemHelpDocDao.update(systemHelpDoc);
			return true;
		} else
			return false;
	}

	/**
	 * Reads only the content column with a positional JPQL query. It returns an empty string when
	 * no row matches or the content is null.
	 */
	public String getHelpDocContent(Long id) {
		String jpql = "SELECT obj.content FROM SystemHelpDoc obj WHERE obj.id = ?";
		Object obj = systemHelpDocDao.getSingleResult(jpql, new Object[] {id});
		if (obj != null) {
			return obj.toString();
		} else
			return "";
	}
}
