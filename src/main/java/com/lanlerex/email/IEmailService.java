/*
 * Contract for sending mail, either from a stored EmailNotify (optionally through a created task)
 * or from plain recipients, subject and body, plus CRUD and paging for notify records.
 */
package com.lanlerex.email;

import com.pelrodor.core.support.query.IQueryObject;
import com.pelrodor.web.tools.IPageList;

public interface IEmailService {
	/**
	 * 发送邮件
	 * 
	 * @param notify
	 *            邮件内容
	 * @param isCreateTask
	 *            是否要建立任务去发送邮件
	 */
	public void sendEmail(EmailNotify notify, boolean isCreateTask);

	/**
	 * 
	 * @param to
	 *            收信人逗号分割的email地址
	 * @param subject
	 *            邮件主题
	 * @param content
	 *            邮件内容
	 */
	public void sendEmail(String to, String subject, String content, boolean html);

	/**
	 * Same as the four-argument send, with an explicit sender address and display name.
	 */
	public void sendEmail(String fromAddress, String fromName, String to, String subject, String content, boolean html);

	public void saveNotify(EmailNotify notify);

	public EmailNotify getNotify(Long id);

	public void delNotify(Long id);

	public void updateNotify(Long id, EmailNotify notify);

	public IPageList getNotifyBy(IQueryObject queryObject);
}
