package com.lanlerex.core.service;

import com.pelrodor.web.core.FrameworkEngine;

import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * A piece of work that run() does in a transaction of its own, so that its failure undoes it alone.
 */
public abstract class SingleTransactionTask {
	public abstract void execute();

	public void run() {
		TransactionTemplate template = new TransactionTemplate((PlatformTransactionManager) FrameworkEngine.getContainer().getBean(
				PlatformTransactionManager.class));
		template.setPropagationBehavior(TransactionDefinition.PROPAGATION_NESTED);
		template.executeWithoutResult(status -> execute());
	}
}
