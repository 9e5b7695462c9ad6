/*
 * Declares the persistence contract for Resource entities by extending GenericDAO with no extra
 * methods.
 */
package com.lanlerex.security.dao;

import com.pelrodor.core.dao.GenericDAO;
import com.lanlerex.security.domain.Resource;

public interface IResourceDAO extends GenericDAO<Resource> {

}
