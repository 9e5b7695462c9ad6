package com.lanlerex.core.service;

import com.pelrodor.web.core.FrameworkEngine;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.orm.jpa.EntityManagerFactoryUtils;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * A piece of work that run() does as a transaction of its own: alone when no transaction is running, else
 * nested in the running one (a savepoint), so that its failure undoes its own changes only. A separate
 * transaction beside the running one would wait on the rows that one already changed.
 */
public abstract class SingleTransactionTask {
	public abstract void execute();

	public void run() {
		if (!TransactionSynchronizationManager.isActualTransactionActive()) {
			new TransactionTemplate((PlatformTransactionManager) FrameworkEngine.getContainer().getBean(PlatformTransactionManager.class))
					.executeWithoutResult(status -> execute());
			return;
		}
		EntityManager em = EntityManagerFactoryUtils.getTransactionalEntityManager((EntityManagerFactory) FrameworkEngine.getContainer().getBean(
				EntityManagerFactory.class));
		Connection con = DataSourceUtils.getConnection((DataSource) FrameworkEngine.getContainer().getBean(DataSource.class));
		try {
			Savepoint savepoint = con.setSavepoint();
			try {
				execute();
				em.flush();
			} catch (RuntimeException e) {
				con.rollback(savepoint);
				em.clear();
				throw e;
			}
			con.releaseSavepoint(savepoint);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}
}
