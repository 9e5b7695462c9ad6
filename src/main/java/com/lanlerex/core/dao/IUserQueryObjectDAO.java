/*
 * Data access contract for UserQueryObject entities, inheriting every operation from GenericDAO.
 */
package com.lanlerex.core.dao;

import com.pelrodor.core.dao.GenericDAO;
import com.lanlerex.core.domain.UserQueryObject;

public interface IUserQueryObjectDAO extends GenericDAO<UserQueryObject> {
}
