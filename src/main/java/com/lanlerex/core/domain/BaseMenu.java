/*
 * Holds the persisted columns shared by menu entities. As a mapped superclass it has no table of
 * its own, so each entity that extends it carries these columns in its own table. Every field is
 * reached only through a plain getter and setter.
 */
package com.lanlerex.core.domain;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

/**
 * 菜单的公共部分，SystemMenu 与 SystemMenuTemplateItem 共用
 */
@MappedSuperclass
public abstract class BaseMenu {
	/**
	 * IDENTITY generation has the database assign the key during insert, so id stays null on a new
	 * object until it is saved.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	private String title;
	private String url;
	private String types;
	/**
	 * 排序
	 */
	private Integer sequence;
	/**
	 * 应用程序类
	 */
	private String appClass;
	/**
	 * 依赖脚本
	 */
	@Column(length = 1000)
	private String otherScripts;
	private String pack;
	private String icon;
	/**
	 * Menus built in code start at status 0. A row loaded with a null status replaces this default
	 * with null, so readers must still handle null.
	 */
	private Integer status = 0;
	/**
	 * 初始参数
	 */
	@Column(length = 1000)
	private String params;
	private Integer fee;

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

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTypes() {
		return types;
	}

	public void setTypes(String types) {
		this.types = types;
	}

	public Integer getSequence() {
		return sequence;
	}

	public void setSequence(Integer sequence) {
		this.sequence = sequence;
	}

	public String getAppClass() {
		return appClass;
	}

	public void setAppClass(String appClass) {
		this.appClass = appClass;
	}

	public String getOtherScripts() {
		return otherScripts;
	}

	public void setOtherScripts(String otherScripts) {
		this.otherScripts = otherScripts;
	}

	public String getPack() {
		return pack;
	}

	public void setPack(String pack) {
		this.pack = pack;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public String getParams() {
		return params;
	}

	public void setParams(String params) {
		this.params = params;
	}

	public Integer getFee() {
		return fee;
	}

	public void setFee(Integer fee) {
		this.fee = fee;
	}

}
