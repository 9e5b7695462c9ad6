/*
 * Paged query taking a query string, bound values, begin and size.
 */
package com.lanlerex.core.service;

import java.util.Collection;
import java.util.List;

public interface IQueryService {
    public List query(String hql, Collection vars, int begin, int size);
}
