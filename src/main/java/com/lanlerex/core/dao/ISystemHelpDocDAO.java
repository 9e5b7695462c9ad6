/*
 * Data access contract for SystemHelpDoc entities, inheriting all of its operations from
 * GenericDAO.
 */
package com.lanlerex.core.dao;

import com.pelrodor.core.dao.GenericDAO;
import com.lanlerex.core.domain.SystemHelpDoc;

public interface ISystemHelpDocDAO extends GenericDAO<SystemHelpDoc> {
}
