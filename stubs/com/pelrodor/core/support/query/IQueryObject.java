/* Stand-in for the absent web framework (see README): a query's JPQL condition (on the alias obj), its parameters and its page. */
package com.pelrodor.core.support.query;

import java.util.List;

public interface IQueryObject {
	String getQuery();

	List getParameters();

	PageObject getPageObj();
}
