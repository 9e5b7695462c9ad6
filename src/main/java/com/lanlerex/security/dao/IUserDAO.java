/*
 * Declares the persistence contract for User entities by extending GenericDAO with no extra
 * methods.
 */
package com.lanlerex.security.dao;

import com.pelrodor.core.dao.GenericDAO;
import com.lanlerex.security.domain.User;

public interface IUserDAO extends GenericDAO<User> {

}
