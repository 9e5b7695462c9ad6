/* Stand-in for the absent web framework (see README): runs a query object against a DAO; 10 rows a page unless it asks otherwise. */
package com.pelrodor.core.support.query;

import com.pelrodor.core.dao.GenericDAO;
import com.pelrodor.core.support.GenericPageList;
import com.pelrodor.web.tools.IPageList;

public class QueryUtil {
	public static IPageList query(IQueryObject qo, Class cls, GenericDAO dao) {
		GenericPageList pageList = new GenericPageList(cls, qo.getQuery(), qo.getParameters(), dao);
		PageObject po = qo.getPageObj();
		pageList.doList(po.getCurrentPage() == null ? 1 : po.getCurrentPage(), po.getPageSize() == null ? 10 : po.getPageSize());
		return pageList;
	}
}
