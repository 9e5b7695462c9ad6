/* Stand-in for the absent web framework (see README): the query object that actions bind from their form. */
package com.pelrodor.core.support.query;

public class QueryObject extends BaseQueryObject {
}
