/*
 * Declares the persistence contract for SystemUser entities by extending GenericDAO with no extra
 * methods.
 */
package com.lanlerex.security.dao;

import com.pelrodor.core.dao.GenericDAO;
import com.lanlerex.security.domain.SystemUser;

public interface ISystemUserDAO extends GenericDAO<SystemUser> {

}
