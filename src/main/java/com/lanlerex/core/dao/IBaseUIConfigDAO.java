/*
 * Declares the data access contract for BaseUIConfig entities, inheriting every GenericDAO
 * operation.
 */
package com.lanlerex.core.dao;

import com.pelrodor.core.dao.GenericDAO;
import com.lanlerex.core.domain.BaseUIConfig;

public interface IBaseUIConfigDAO extends GenericDAO<BaseUIConfig> {
}
