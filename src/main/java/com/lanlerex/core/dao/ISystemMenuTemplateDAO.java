/*
 * Data access contract for SystemMenuTemplate entities, with no operations beyond GenericDAO.
 */
package com.lanlerex.core.dao;

import com.pelrodor.core.dao.GenericDAO;
import com.lanlerex.core.domain.SystemMenuTemplate;

public interface ISystemMenuTemplateDAO extends GenericDAO<SystemMenuTemplate> {
}
