/*
 * Access checks for a user: allowed operations on a system menu, a yes/no menu check, and
 * permissions on a user-owned object, returned as string arrays.
 */
package com.lanlerex.security.service;

import com.lanlerex.core.domain.IUserObject;
import com.lanlerex.core.domain.SystemMenu;
import com.lanlerex.security.domain.User;

public interface ISecurityCheckService
{
  public abstract String[] getUserOperation(User u, SystemMenu s);

  public abstract boolean checkUserMenu(User u, SystemMenu s);

  public abstract String[] getObjectPermission(User u, IUserObject obj);
}
