/*
 * Data access contract for SystemRegion entities: the GenericDAO operations plus getClassType,
 * which returns a raw Class.
 */
package com.lanlerex.core.dao;

import com.pelrodor.core.dao.GenericDAO;
import com.lanlerex.core.domain.SystemRegion;

public interface ISystemRegionDAO extends GenericDAO<SystemRegion> {
	Class getClassType();
}
