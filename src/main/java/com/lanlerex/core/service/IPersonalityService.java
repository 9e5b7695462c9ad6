package com.lanlerex.core.service;

import com.lanlerex.core.domain.Personality;
import com.lanlerex.security.domain.User;

public interface IPersonalityService {
	/**
	 * 用户的个性化设置，没有时为 null
	 */
	public Personality getPersonality(User user);

	/**
	 * 已有则更新，否则新增。已有的是 id 所指的一条，id 为空时是 p 的用户的那一条。
	 */
	public void updatePersonality(Long id, Personality p);

	public void delPersonality(Long id);

	/**
	 * 默认设置（user 为空的一条），没有时返回一个空的设置
	 */
	public Personality getDefaultPersonality();
}
