/*
 * Declares the persistence contract for PermissionGroup entities by extending GenericDAO with no
 * extra methods.
 */
package com.lanlerex.security.dao;

import com.pelrodor.core.dao.GenericDAO;
import com.lanlerex.security.domain.PermissionGroup;

public interface IPermissionGroupDAO extends GenericDAO<PermissionGroup> {

}
