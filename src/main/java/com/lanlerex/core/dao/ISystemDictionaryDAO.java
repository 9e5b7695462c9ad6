/*
 * Data access contract for SystemDictionary entities, adding nothing beyond GenericDAO's
 * operations.
 */
package com.lanlerex.core.dao;

import com.pelrodor.core.dao.GenericDAO;
import com.lanlerex.core.domain.SystemDictionary;

public interface ISystemDictionaryDAO extends GenericDAO<SystemDictionary> {
}
