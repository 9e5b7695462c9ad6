/* Stand-in for the absent web framework (see README): data access for one entity class over JPA. Queries are JPQL with bare ? placeholders. */
package com.pelrodor.core.dao;

import java.io.Serializable;
import java.util.List;

public interface GenericDAO<T> {
	T get(Serializable id);

	/** The first entity whose property fieldName equals value, or null. */
	T getBy(String fieldName, Object value);

	void save(T newInstance);

	void update(T transientObject);

	void remove(Serializable id);

	/** begin is 0-based (-1: from the start), max -1 takes every row. */
	List query(String jpql, Object[] params, int begin, int max);

	/** The first result, or null. */
	Object getSingleResult(String jpql, Object[] params);

	/** Runs an UPDATE or DELETE; returns the rows changed. */
	Integer batchUpdate(String jpql, Object[] params);

	List executeNamedQuery(String queryName, Object[] params, int begin, int max);
}
