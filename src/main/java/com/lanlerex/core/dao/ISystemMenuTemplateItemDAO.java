/*
 * Data access contract for SystemMenuTemplateItem entities, relying wholly on GenericDAO.
 */
package com.lanlerex.core.dao;

import com.pelrodor.core.dao.GenericDAO;
import com.lanlerex.core.domain.SystemMenuTemplateItem;

public interface ISystemMenuTemplateItemDAO extends
		GenericDAO<SystemMenuTemplateItem> {
}
