/*
 * Declares the persistence contract for Role entities by extending GenericDAO with no extra
 * methods.
 */
package com.lanlerex.security.dao;

import com.pelrodor.core.dao.GenericDAO;
import com.lanlerex.security.domain.Role;

public interface IRoleDAO extends GenericDAO<Role> {

}
