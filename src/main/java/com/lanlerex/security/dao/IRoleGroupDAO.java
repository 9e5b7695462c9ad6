/*
 * Declares the persistence contract for RoleGroup entities by extending GenericDAO with no extra
 * methods.
 */
package com.lanlerex.security.dao;

import com.pelrodor.core.dao.GenericDAO;
import com.lanlerex.security.domain.RoleGroup;

public interface IRoleGroupDAO extends GenericDAO<RoleGroup> {

}
