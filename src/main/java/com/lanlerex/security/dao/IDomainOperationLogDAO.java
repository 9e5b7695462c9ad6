/*
 * Declares the persistence contract for DomainOperationLog entities by extending GenericDAO with
 * no extra methods.
 */
package com.lanlerex.security.dao;

import com.pelrodor.core.dao.GenericDAO;
import com.lanlerex.security.domain.DomainOperationLog;

public interface IDomainOperationLogDAO extends GenericDAO<DomainOperationLog> {

}
