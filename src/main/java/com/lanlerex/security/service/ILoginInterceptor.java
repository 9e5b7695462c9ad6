/*
 * Pair of callbacks that take a user; only before can report failure, by throwing LogicException.
 */
package com.lanlerex.security.service;

import com.lanlerex.core.service.LogicException;
import com.lanlerex.security.domain.User;

public interface ILoginInterceptor {
    public void before(User user) throws LogicException;

    public void after(User user);
}
