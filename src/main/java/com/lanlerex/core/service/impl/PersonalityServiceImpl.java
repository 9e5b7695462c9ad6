/*
 * Implements settings lookup and upsert on top of IPersonalityDAO, which must be injected through
 * setPersonalityDao before any call. Every lookup asks for at most one row, so only the first of
 * several matching rows is ever used.
 */
package com.lanlerex.core.service.impl;

import com.lanlerex.core.dao.IPersonalityDAO;
import com.lanlerex.core.domain.Personality;
import com.lanlerex.core.service.IPersonalityService;
import com.lanlerex.security.domain.User;

import java.util.List;

/**
 * 实现--用户的个性化设置
 */
public class PersonalityServiceImpl implements IPersonalityService {
	private IPersonalityDAO personalityDao;

	public void setPersonalityDao(IPersonalityDAO personalityDao) {
		this.personalityDao = personalityDao;
	}

	public Personality getPersonality(User user) {
		// Offset 0 with a limit of 1 returns just the first matching row.
		List list = personalityDao.query("select obj from Personality obj where obj.user=?", new Object[] { user }, 0, 1);
		if (list != null && list.size() > 0) {
			return (Personality) list.get(0);
		}
		return null;
	}

	public void updatePersonality(Long id, Personality p) {
		// With an id, the row with that id decides between update and insert. Without an id, the
		// existing row of p's user decides.
		Personality old = id != null ? personalityDao.get(id) : getPersonality(p.getUser());
		if (old != null) {
			// Copying the old id onto p makes the update target that existing row instead of
			// inserting a new one.
			p.setId(old.getId());
			personalityDao.update(p);
		} else {
			personalityDao.save(p);
		}
	}

	public void delPersonality(Long id) {
		personalityDao.remove(id);
	}

	public Personality getDefaultPersonality() {
		List list = personalityDao.query("select obj from Personality obj where obj.user is null", null, 0, 1);
		if (list != null && list.size() > 0) {
			return (Personality) list.get(0);
		}
		// Returns a new, unsaved Personality with no id rather than null, so callers can read its
		// fields without a null check.
		return new Personality();
	}
}
