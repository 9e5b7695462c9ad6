/*
 * Permission entity linked to a group, to resources and to roles. resources is the owning side
 * (join table syspermission_resources), so this list alone decides which resource links are
 * stored. roles is the inverse of Role.permissions, so role links are saved only through Role. The
 * add methods update both in-memory sides, so either side shows a new link before any reload.
 */
package com.lanlerex.security.domain;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * 权限，status 为 -1 时表示禁用。授权字符串为 ROLE_id。
 */
@Entity
@Table(name = "syspermission")
public class Permission {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	/**
	 * The name is unique, so saving a second permission with a name already in use fails at the
	 * database.
	 */
	@Column(unique = true)
	private String name;
	private String sn;
	private String description;
	/**
	 * 操作值
	 */
	private String operation;
	/**
	 * Only a negative status counts as disabled in User.initUserCache. Null and zero both count as
	 * enabled.
	 */
	private Integer status;
	/**
	 * 所属权限组
	 */
	@ManyToOne
	private PermissionGroup parent;
	@ManyToMany
	@JoinTable(name = "syspermission_resources")
	private List<Resource> resources = new ArrayList<Resource>();
	@ManyToMany(mappedBy = "permissions")
	private List<Role> roles = new ArrayList<Role>();

	/**
	 * 双向添加资源，已有的不重复添加
	 */
	public void addResource(Resource r) {
		// Neither Permission nor Resource defines equals, so contains compares object identity.
		// Two separately loaded copies of one row count as different.
		if (!this.resources.contains(r))
			this.resources.add(r);
		if (!r.getPermissions().contains(this))
			r.getPermissions().add(this);
	}

	/**
	 * 双向添加角色，由角色一方保存关联
	 */
	public void addRole(Role r) {
		// Delegates to Role.addPermission, which writes to the owning side so the link is
		// persisted and also adds the role to this list.
		r.addPermission(this);
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public PermissionGroup getParent() {
		return parent;
	}

	public void setParent(PermissionGroup parent) {
		this.parent = parent;
	}

	public List<Resource> getResources() {
		return resources;
	}

	public void setResources(List<Resource> resources) {
		this.resources = resources;
	}

	public List<Role> getRoles() {
		return roles;
	}

	public void setRoles(List<Role> roles) {
		this.roles = roles;
	}

}
