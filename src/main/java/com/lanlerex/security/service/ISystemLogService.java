/*
 * Contract for system log entries: add, update, delete by id and paged lookup. Batch delete and
 * export act on every entry matching a query, not on ids, and export may throw any exception.
 */
package com.lanlerex.security.service;

import com.pelrodor.core.support.query.IQueryObject;
import com.pelrodor.web.tools.IPageList;
import com.lanlerex.security.domain.SystemLog;

/**
 * 系统日志管理服务
 * @className ISystemLogService
 */
public abstract interface ISystemLogService {

	public abstract void addSystemLog(SystemLog sl);

	public abstract void updateSystemLog(SystemLog sl);

	public abstract void delSystemLog(Long id);

	public abstract IPageList getSystemLogBy(IQueryObject qo);

	public abstract void batchDelSystemLog(IQueryObject qo);

	public abstract void exportSystemLog(IQueryObject qo) throws Exception;
}
