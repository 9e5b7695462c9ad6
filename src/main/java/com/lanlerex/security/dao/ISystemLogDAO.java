/*
 * Declares the persistence contract for SystemLog entities by extending GenericDAO with no extra
 * methods.
 */
package com.lanlerex.security.dao;

import com.pelrodor.core.dao.GenericDAO;
import com.lanlerex.security.domain.SystemLog;

public interface ISystemLogDAO extends GenericDAO<SystemLog> {

}
