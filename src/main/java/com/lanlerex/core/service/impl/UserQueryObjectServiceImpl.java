/*
 * Stores query objects that users save. Adding stamps the current UserContext user as owner.
 * Lookup by id hides records owned by anyone else, and delete goes through that lookup, so a user
 * removes only their own records. Paged listing and update work on the DAO directly.
 */
package com.lanlerex.core.service.impl;

import com.pelrodor.core.support.query.IQueryObject;
import com.pelrodor.core.support.query.QueryUtil;
import com.pelrodor.web.tools.IPageList;
import com.lanlerex.core.dao.IUserQueryObjectDAO;
import com.lanlerex.core.domain.UserQueryObject;
import com.lanlerex.core.service.IUserQueryObjectService;
import com.lanlerex.security.UserContext;
import com.lanlerex.security.domain.User;

import java.io.Serializable;
import java.util.List;

/**
 * 实现--用来保存用户保存的查询对象
 */
public class UserQueryObjectServiceImpl implements IUserQueryObjectService {
	private IUserQueryObjectDAO userQueryObjectDao;

	public void setUserQueryObjectDao(IUserQueryObjectDAO userQueryObjectDao) {
		this.userQueryObjectDao = userQueryObjectDao;
	}

	public Long addUserQueryObject(UserQueryObject userQueryObject) {
		// The owner is always overwritten with the current user, whatever the incoming object
		// held.
		userQueryObject.setUser(UserContext.getUser());
		userQueryObjectDao.save(userQueryObject);
		if (userQueryObject != null && userQueryObject.getId() != null) {
			return userQueryObject.getId();
		} else {
			return null;
		}
	}

	/**
	 * Only the current user's own saved query is found; another user's gives null.
	 */
	public UserQueryObject getUserQueryObject(Long id) {
		UserQueryObject userQueryObject = userQueryObjectDao.get(id);
		User user = UserContext.getUser();
		// Also null when there is no current user or the record has no owner; the ids are compared
		// with equals rather than reference equality.
		if (userQueryObject != null && (user == null || userQueryObject.getUser() == null || !user.getId().equals(userQueryObject.getUser().getId())))
			return null;
		return userQueryObject;
	}

	public boolean delUserQueryObject(Long id) {
		UserQueryObject userQueryObject = this.getUserQueryObject(id);
		if (userQueryObject != null) {
			userQueryObjectDao.remove(id);
			return true;
		}
		return false;
	}

	/**
	 * Always returns true; ids that are missing or belong to another user are skipped quietly.
	 */
	public boolean batchDelUserQueryObjects(List<Serializable> userQueryObjectIds) {
		for (Serializable id : userQueryObjectIds) {
			delUserQueryObject((Long) id);
		}
		return true;
	}

	public IPageList getUserQueryObjectBy(IQueryObject queryObject) {
		return QueryUtil.query(queryObject, UserQueryObject.class, userQueryObjectDao);
	}

	/**
	 * Writes by id without the owner lookup; a null id returns false.
	 */
	public boolean updateUserQueryObject(Long id, UserQueryObject userQueryObject) {
		if (id != null) {
			userQueryObject.setId(id);
			userQueryObjectDao.update(userQueryObject);
			return true;
		}
		return false;
	}
}
