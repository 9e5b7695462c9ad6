/* Stand-in for the absent web framework (see README): rows held in a list. */
package com.pelrodor.web.tools;

import java.util.ArrayList;
import java.util.List;

public class ListQuery implements IQuery {
	private final List list;

	public ListQuery(List list) {
		this.list = list;
	}

	public int getRows() {
		return list.size();
	}

	public List getResult(int begin, int max) {
		return new ArrayList(list.subList(begin, max < 0 ? list.size() : Math.min(list.size(), begin + max)));
	}
}
