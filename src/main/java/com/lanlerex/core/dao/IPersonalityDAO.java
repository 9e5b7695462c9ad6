/*
 * Declares the data access contract for Personality entities; every operation comes from
 * GenericDAO.
 */
package com.lanlerex.core.dao;

import com.pelrodor.core.dao.GenericDAO;
import com.lanlerex.core.domain.Personality;

public interface IPersonalityDAO extends GenericDAO<Personality> {
}
