/*
 * Saves a user's named query conditions, keyed by the name of the object being queried. The
 * condition text is kept in a bounded 4000-character column, and the owning user loads lazily.
 */
package com.lanlerex.core.domain;

import com.lanlerex.security.domain.User;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * 用户保存的查询条件
 */
@Entity
@Table(name = "userqueryobject")
public class UserQueryObject {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	/**
	 * 所属查询对象的名称
	 */
	private String objName;
	private String title;
	/**
	 * 查询条件内容，查询时用 = 比较，故不用 Lob
	 */
	@Column(length = 4000)
	private String content;
	/**
	 * With lazy fetching, the user's fields load on first access. Reading them after the
	 * persistence context closes can fail.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	private User user;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getObjName() {
		return objName;
	}

	public void setObjName(String objName) {
		this.objName = objName;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

}
