/*
 * Data access contract for SystemDictionaryDetail entities, using only operations inherited from
 * GenericDAO.
 */
package com.lanlerex.core.dao;

import com.pelrodor.core.dao.GenericDAO;
import com.lanlerex.core.domain.SystemDictionaryDetail;

public interface ISystemDictionaryDetailDAO extends
		GenericDAO<SystemDictionaryDetail> {
}
