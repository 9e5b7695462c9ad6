/* Stand-in for the absent web framework (see README): the rows a page list is taken from. */
package com.pelrodor.web.tools;

import java.util.List;

public interface IQuery {
	int getRows();

	/** max -1: every row from begin. */
	List getResult(int begin, int max);
}
