/*
 * Persists a named menu template with an intro, a status and a sort sequence. The database assigns
 * the id on insert.
 */
package com.lanlerex.core.domain;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 系统菜单模板，其条目为 SystemMenuTemplateItem
 */
@Entity
@Table(name = "systemmenutemplate")
public class SystemMenuTemplate {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	private String title;
	/**
	 * 简介
	 */
	private String intro;
	/**
	 * Templates created in code start at status 0. sequence has no default and stays null until it
	 * is set.
	 */
	private Integer status = 0;
	private Integer sequence;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getIntro() {
		return intro;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public Integer getSequence() {
		return sequence;
	}

	public void setSequence(Integer sequence) {
		this.sequence = sequence;
	}

}
