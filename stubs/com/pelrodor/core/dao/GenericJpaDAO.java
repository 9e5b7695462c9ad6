/* Stand-in for the absent web framework (see README): the JPA implementation of GenericDAO. */
package com.pelrodor.core.dao;

import java.io.Serializable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.EntityManager;
import javax.persistence.Query;

public class GenericJpaDAO<T> implements GenericDAO<T> {
	private static final Pattern BARE = Pattern.compile("\\?(?!\\d)");
	private final Class<T> clazz;
	private final EntityManager em;

	public GenericJpaDAO(Class<T> clazz, EntityManager em) {
		this.clazz = clazz;
		this.em = em;
	}

	public Class getClassType() {
		return clazz;
	}

	public T get(Serializable id) {
		return id == null ? null : em.find(clazz, id);
	}

	public T getBy(String fieldName, Object value) {
		List list = query("select obj from " + clazz.getSimpleName() + " obj where obj." + fieldName + "=?", new Object[] { value }, 0, 1);
		return list.isEmpty() ? null : (T) list.get(0);
	}

	public void save(T newInstance) {
		em.persist(newInstance);
	}

	public void update(T transientObject) {
		em.merge(transientObject);
	}

	public void remove(Serializable id) {
		T obj = get(id);
		if (obj != null)
			em.remove(obj);
	}

	public List query(String jpql, Object[] params, int begin, int max) {
		return page(bind(em.createQuery(number(jpql)), params), begin, max).getResultList();
	}

	public Object getSingleResult(String jpql, Object[] params) {
		List list = query(jpql, params, 0, 1);
		return list.isEmpty() ? null : list.get(0);
	}

	public Integer batchUpdate(String jpql, Object[] params) {
		return bind(em.createQuery(number(jpql)), params).executeUpdate();
	}

	public List executeNamedQuery(String queryName, Object[] params, int begin, int max) {
		return page(bind(em.createNamedQuery(queryName), params), begin, max).getResultList();
	}

	/** Numbers the bare placeholders ?1, ?2, ... in order, as JPA wants them. */
	private static String number(String jpql) {
		Matcher m = BARE.matcher(jpql);
		StringBuffer sb = new StringBuffer();
		for (int i = 1; m.find(); i++)
			m.appendReplacement(sb, "?" + i);
		return m.appendTail(sb).toString();
	}

	private static Query bind(Query q, Object[] params) {
		if (params != null)
			for (int i = 0; i < params.length; i++)
				q.setParameter(i + 1, params[i]);
		return q;
	}

	private static Query page(Query q, int begin, int max) {
		if (begin > 0)
			q.setFirstResult(begin);
		if (max > 0)
			q.setMaxResults(max);
		return q;
	}
}
