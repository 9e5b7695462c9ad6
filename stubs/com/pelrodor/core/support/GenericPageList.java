/* Stand-in for the absent web framework (see README): a page of the entities of one class matching a JPQL condition (an optional "order by" may end it). */
package com.pelrodor.core.support;

import com.pelrodor.core.dao.GenericDAO;
import com.pelrodor.web.tools.IQuery;
import com.pelrodor.web.tools.PageList;

import java.util.List;

public class GenericPageList extends PageList {
	public GenericPageList(final Class cls, final String query, final List params, final GenericDAO dao) {
		super(new IQuery() {
			private final String from = " from " + cls.getSimpleName() + " obj where ";

			public int getRows() {
				int i = query.lastIndexOf(" order by ");
				Object n = dao.getSingleResult("select count(obj)" + from + (i < 0 ? query : query.substring(0, i)), params.toArray());
				return ((Number) n).intValue();
			}

			public List getResult(int begin, int max) {
				return dao.query("select obj" + from + query, params.toArray(), begin, max);
			}
		});
	}

	/** Page currentPage (from 1; 0 is the first too) of pageSize rows; pageSize -1 takes every row. */
	public void doList(int currentPage, int pageSize) {
		doList(pageSize, currentPage, null, null);
	}
}
