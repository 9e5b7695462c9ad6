/* Stand-in for the absent web framework (see README): a page of rows from an IQuery. */
package com.pelrodor.web.tools;

import java.util.List;

public class PageList implements IPageList {
	private final IQuery query;
	private List result;
	private int rowCount, pages, currentPage, pageSize;

	public PageList(IQuery query) {
		this.query = query;
	}

	public void doList(int pageSize, int currentPage, String totalSql, String sql) {
		rowCount = query.getRows();
		this.pageSize = pageSize;
		if (pageSize <= 0) {
			pages = this.currentPage = 1;
			result = query.getResult(0, -1);
			return;
		}
		pages = Math.max(1, (rowCount + pageSize - 1) / pageSize);
		this.currentPage = Math.min(Math.max(currentPage, 1), pages);
		result = query.getResult((this.currentPage - 1) * pageSize, pageSize);
	}

	public List getResult() {
		return result;
	}

	public int getRowCount() {
		return rowCount;
	}

	public int getPages() {
		return pages;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public int getPageSize() {
		return pageSize;
	}
}
