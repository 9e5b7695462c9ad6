/*
 * Contract for records that expose their input and update users and times, a deleted flag and a
 * belong-to-users String. Through this contract the two users can only be read, while the times,
 * the flag and the string can also be set.
 */
package com.lanlerex.core.domain;

import com.lanlerex.security.domain.User;

import java.util.Date;

public interface IUserObject {

	public abstract User getInputUser();

	public abstract Date getInputTime();

	public abstract void setInputTime(Date inputTime);

	public abstract User getUpdateUser();

	public abstract Date getUpdateTime();

	public abstract void setUpdateTime(Date updateTime);

	public abstract Boolean getDeleted();

	public abstract void setDeleted(Boolean deleted);

	public String getBelongToUsers();

	public void setBelongToUsers(String users);
}
