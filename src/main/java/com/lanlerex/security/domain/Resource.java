/*
 * A protected resource string with its type, status, allowed role names and linked permissions.
 * The type is stored by enum name in column restype. A text copy, vType, is kept in step by
 * setType for queries by type. permissions is the inverse of Permission.resources, so links are
 * stored only from the Permission side.
 */
package com.lanlerex.security.domain;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.Table;

/**
 * 受保护的资源：URL、方法或模块（类名:方法名）。
 */
@Entity
@Table(name = "sysresource")
public class Resource {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	@Column(length = 500)
	private String resStr;
	/**
	 * EnumType.STRING stores the constant's name, so renaming a constant leaves old rows
	 * unmatched, while reordering the constants is harmless.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "restype")
	private ResourceType type;
	/**
	 * type.toString()，按类型查询资源时用
	 */
	private String vType;
	private Integer status;
	/**
	 * 可访问此资源的角色名，逗号分隔
	 */
	@Column(length = 1000)
	private String roles;
	/**
	 * A Boolean wrapper, so it can be null as well as true or false.
	 */
	private Boolean havePermission;
	private String description;
	@ManyToMany(mappedBy = "resources")
	private List<Permission> permissions = new ArrayList<Permission>();

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getResStr() {
		return resStr;
	}

	public void setResStr(String resStr) {
		this.resStr = resStr;
	}

	public ResourceType getType() {
		return type;
	}

	/**
	 * 同时设置 vType
	 */
	public void setType(ResourceType type) {
		this.type = type;
		// setType is the only place in the class that sets vType, and a null type clears it too.
		// For an enum without a toString override, vType equals the constant's name.
		this.vType = type != null ? type.toString() : null;
	}

	public String getVType() {
		return vType;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public String getRoles() {
		return roles;
	}

	public void setRoles(String roles) {
		this.roles = roles;
	}

	public Boolean getHavePermission() {
		return havePermission;
	}

	public void setHavePermission(Boolean havePermission) {
		this.havePermission = havePermission;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public List<Permission> getPermissions() {
		return permissions;
	}

	public void setPermissions(List<Permission> permissions) {
		this.permissions = permissions;
	}

}
