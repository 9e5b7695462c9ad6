/*
 * DAO for EmailNotify records, with all operations inherited from GenericDAO.
 */
package com.lanlerex.email;

import com.pelrodor.core.dao.GenericDAO;

public interface IEmailNotifyDAO extends GenericDAO<EmailNotify> {
	
}
