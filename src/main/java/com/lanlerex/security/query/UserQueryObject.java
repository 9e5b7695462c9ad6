package com.lanlerex.security.query;

import com.pelrodor.core.support.query.QueryObject;

/**
 * 用户查询对象
 */
public class UserQueryObject extends QueryObject {
}
