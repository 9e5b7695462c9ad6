/* Stand-in for the absent web framework (see README): makes the bean of one DAO interface (an interface extending GenericDAO<T>) over GenericJpaDAO<T>. */
package com.pelrodor.core.dao;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import javax.persistence.EntityManagerFactory;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.core.ResolvableType;
import org.springframework.orm.jpa.SharedEntityManagerCreator;

public class GenericDAOFactoryBean implements FactoryBean<Object> {
	private Class daoInterface;
	private EntityManagerFactory entityManagerFactory;

	public void setDaoInterface(Class daoInterface) {
		this.daoInterface = daoInterface;
	}

	public void setEntityManagerFactory(EntityManagerFactory entityManagerFactory) {
		this.entityManagerFactory = entityManagerFactory;
	}

	public Object getObject() {
		Class entity = ResolvableType.forClass(daoInterface).as(GenericDAO.class).getGeneric(0).resolve();
		final GenericJpaDAO dao = new GenericJpaDAO(entity, SharedEntityManagerCreator.createSharedEntityManager(entityManagerFactory));
		return Proxy.newProxyInstance(daoInterface.getClassLoader(), new Class[] { daoInterface }, (proxy, method, args) -> {
			try {
				return GenericJpaDAO.class.getMethod(method.getName(), method.getParameterTypes()).invoke(dao, args);
			} catch (InvocationTargetException e) {
				throw e.getTargetException();
			}
		});
	}

	public Class getObjectType() {
		return daoInterface;
	}
}
