/*
 * Data access contract for SystemMenu entities; every operation is inherited from GenericDAO.
 */
package com.lanlerex.core.dao;

import com.pelrodor.core.dao.GenericDAO;
import com.lanlerex.core.domain.SystemMenu;

public interface ISystemMenuDAO extends GenericDAO<SystemMenu> {
}
