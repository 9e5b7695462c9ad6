/* Stand-in for the absent web framework (see README): one page of a query's results. */
package com.pelrodor.web.tools;

import java.util.List;

public interface IPageList {
	List getResult();

	int getRowCount();

	int getPages();

	int getCurrentPage();

	int getPageSize();

	/** Fills the page; pageSize -1 takes every row. The two texts are not used by the queries here. */
	void doList(int pageSize, int currentPage, String totalSql, String sql);
}
