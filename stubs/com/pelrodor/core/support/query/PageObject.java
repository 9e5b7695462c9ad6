/* Stand-in for the absent web framework (see README): which page a query asks for; null leaves the choice to the caller. */
package com.pelrodor.core.support.query;

public class PageObject {
	private final Integer currentPage;
	private final Integer pageSize;

	public PageObject(Integer currentPage, Integer pageSize) {
		this.currentPage = currentPage;
		this.pageSize = pageSize;
	}

	public Integer getCurrentPage() {
		return currentPage;
	}

	public Integer getPageSize() {
		return pageSize;
	}
}
