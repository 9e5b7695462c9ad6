/*
 * Declares the persistence contract for Permission entities by extending GenericDAO with no extra
 * methods.
 */
package com.lanlerex.security.dao;

import com.pelrodor.core.dao.GenericDAO;
import com.lanlerex.security.domain.Permission;

public interface IPermissionDAO extends GenericDAO<Permission> {

}
