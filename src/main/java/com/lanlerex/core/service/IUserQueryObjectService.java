/*
 * CRUD and paged search contract for user query objects; add returns the new id, and delete and
 * update report success as booleans.
 */
package com.lanlerex.core.service;

import com.pelrodor.core.support.query.IQueryObject;
import com.pelrodor.web.tools.IPageList;
import com.lanlerex.core.domain.UserQueryObject;

import java.io.Serializable;
import java.util.List;

public interface IUserQueryObjectService {
	public Long addUserQueryObject(UserQueryObject userQueryObject);
	public UserQueryObject getUserQueryObject(Long id);
	public boolean delUserQueryObject(Long id);
	/**
	 * Deletes several records in one call, given their ids.
	 */
	public boolean batchDelUserQueryObjects(List<Serializable> ids);
	public IPageList getUserQueryObjectBy(IQueryObject queryObject);
	public boolean updateUserQueryObject(Long id,UserQueryObject userQueryObject);
}
