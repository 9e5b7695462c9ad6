/* Stand-in for the absent web framework (see README): conditions joined with "and", their parameters, the order and the page (bound from currentPage,
 * pageSize, orderBy and orderType). */
package com.pelrodor.core.support.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BaseQueryObject implements IQueryObject {
	private final List<String> conditions = new ArrayList<String>();
	private final List<Object> parameters = new ArrayList<Object>();
	private Integer currentPage;
	private Integer pageSize;
	private String orderBy;
	private String orderType;
	private boolean all;

	/** field op ?, e.g. ("obj.title", "x", "="); a field without "obj." is taken on obj. */
	public void addQuery(String field, Object value, String op) {
		conditions.add((field.startsWith("obj.") ? field : "obj." + field) + " " + op + " ?");
		parameters.add(value);
	}

	/** A whole condition with its parameters (null for none). */
	public void addQuery(String scope, Object[] params) {
		conditions.add(scope);
		if (params != null)
			parameters.addAll(Arrays.asList(params));
	}

	public String getQuery() {
		String q = conditions.isEmpty() ? "1=1" : String.join(" and ", conditions);
		if (orderBy != null && orderBy.length() > 0)
			q += " order by " + (orderBy.indexOf('.') > 0 ? orderBy : "obj." + orderBy) + ("desc".equalsIgnoreCase(orderType) ? " desc" : " asc");
		return q;
	}

	public List getParameters() {
		return parameters;
	}

	/** With all set and no page size asked for, every row is one page. */
	public PageObject getPageObj() {
		return new PageObject(currentPage, pageSize == null && all ? Integer.valueOf(-1) : pageSize);
	}

	public void setCurrentPage(Integer currentPage) {
		this.currentPage = currentPage;
	}

	/** -1 takes every row. */
	public void setPageSize(Integer pageSize) {
		this.pageSize = pageSize;
	}

	public String getOrderBy() {
		return orderBy;
	}

	/** A property path only, as it becomes part of the query. */
	public void setOrderBy(String orderBy) {
		if (orderBy == null || orderBy.matches("[\\w.]*"))
			this.orderBy = orderBy;
	}

	public void setOrderType(String orderType) {
		this.orderType = orderType;
	}

	public void setAll(boolean all) {
		this.all = all;
	}
}
