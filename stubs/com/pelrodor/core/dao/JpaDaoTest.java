/* Stand-in for the absent web framework (see README): JUnit 3 base of the DAO tests: loads the app's data wiring, fills the test's setters by type and runs each
 * test in a transaction that is rolled back unless setComplete() was called. */
package com.pelrodor.core.dao;

import com.pelrodor.web.core.FrameworkEngine;

import junit.framework.TestCase;

import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

public abstract class JpaDaoTest extends TestCase {
	private static ClassPathXmlApplicationContext context;
	private PlatformTransactionManager transactionManager;
	private TransactionStatus status;
	private boolean complete;

	protected void setUp() throws Exception {
		if (context == null)
			context = new ClassPathXmlApplicationContext("applicationContext.xml");
		FrameworkEngine.setContainer(context);
		context.getAutowireCapableBeanFactory().autowireBeanProperties(this, AutowireCapableBeanFactory.AUTOWIRE_BY_TYPE, false);
		transactionManager = context.getBean(PlatformTransactionManager.class);
		status = transactionManager.getTransaction(new DefaultTransactionDefinition());
	}

	protected void tearDown() throws Exception {
		if (complete)
			transactionManager.commit(status);
		else
			transactionManager.rollback(status);
	}

	protected void setComplete() {
		complete = true;
	}
}
