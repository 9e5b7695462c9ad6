/*
 * Stores desktop settings per user, and the row whose user is null serves as the shared default.
 * PersonalityServiceImpl reads rows by user and falls back to that default. toJSonObject turns the
 * entity into a map with the user link left out, so the serialized settings never carry the User
 * object.
 */
package com.lanlerex.core.domain;

import com.pelrodor.util.CommUtil;
import com.pelrodor.web.ajax.IJsonObject;
import com.lanlerex.security.domain.User;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * 用户的个性化设置（桌面），user 为空的一条是默认设置
 */
@Entity
@Table(name = "personality")
public class Personality implements IJsonObject {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	/**
	 * This is many-to-one rather than one-to-one, so the schema does not stop two rows for one
	 * user. The service reads only the first match.
	 */
	@ManyToOne
	private User user;
	/**
	 * 语言，如 zh-CN
	 */
	private String lang;
	private Integer portalMode;
	@Column(length = 2000)
	private String portals;
	/**
	 * 常用功能，逗号分隔
	 */
	@Column(length = 1000)
	private String commonFunctions;

	public Object toJSonObject() {
		return CommUtil.obj2mapExcept(this, new String[] { "user" });
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public Integer getPortalMode() {
		return portalMode;
	}

	public void setPortalMode(Integer portalMode) {
		this.portalMode = portalMode;
	}

	public String getPortals() {
		return portals;
	}

	public void setPortals(String portals) {
		this.portals = portals;
	}

	public String getCommonFunctions() {
		return commonFunctions;
	}

	public void setCommonFunctions(String commonFunctions) {
		this.commonFunctions = commonFunctions;
	}

}
