/*
 * Contract for recording domain operation logs, either from a prepared log or from a domain object
 * with an integer action code and optionally a user. It also reads them back, fetches or reverts
 * an object by class, id and action, and pages logs matching a query.
 */
package com.lanlerex.security.service;

import com.pelrodor.core.support.query.IQueryObject;
import com.pelrodor.web.tools.IPageList;
import com.lanlerex.security.domain.DomainOperationLog;
import com.lanlerex.security.domain.User;

import java.io.Serializable;

public interface IDomainOperationService {
	void record(DomainOperationLog ol);
	void record(Object domain, Integer action);
	void record(Object domain, Integer action, User u);
	DomainOperationLog getDomainOperationLog(Long id);
	<T> T getObject(Class<T> clazz, Serializable id, Integer action);
	<T> T getObject(Class<T> clazz, Serializable id);
	void revert(Class clazz, Serializable id, Integer action);	
	IPageList getDomainOperationLogBy(IQueryObject query);
}
