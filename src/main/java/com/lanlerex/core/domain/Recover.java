/*
 * Contract that pairs a temporary removal with a revert that restores the record.
 */
package com.lanlerex.core.domain;

public interface Recover {
	/**
	 * 暂时删除
	 */
	public void temporaryRemove();

	/**
	 * 恢复删除
	 */
	public void revert();
}
