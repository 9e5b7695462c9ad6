/*
 * Role entity forming a tree through parent and children, and owning the join table
 * sysrole_permissions. containRoleName and getAllPermissions both climb the parent chain, so a
 * role inherits its ancestors' names and permissions; User relies on both. The parent loads
 * lazily, so each climb fetches ancestors on demand and needs an open persistence context. The
 * parent links must not form a cycle, or both climbs never end.
 */
package com.lanlerex.security.domain;

import com.pelrodor.container.annonation.POLoad;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * 角色。角色构成树，path 为上级角色名依次加 "@"（如 "A@B@"），子角色拥有上级角色的权限。
 */
@Entity
@Table(name = "sysrole")
public class Role {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	@Column(unique = true)
	private String name;
	private String title;
	private String sn;
	private String description;
	private Integer status;
	private String types;
	/**
	 * path is not computed in this class, so code that changes parent must update path as well.
	 */
	@Column(length = 1000)
	private String path;
	@ManyToOne(fetch = FetchType.LAZY)
	@POLoad
	private Role parent;
	@OneToMany(mappedBy = "parent")
	private List<Role> children = new ArrayList<Role>();
	@ManyToMany
	@JoinTable(name = "sysrole_permissions")
	private List<Permission> permissions = new ArrayList<Permission>();
	@ManyToOne
	private RoleGroup roleGroup;

	/**
	 * 双向添加权限，已有的不重复添加
	 */
	public void addPermission(Permission p) {
		// contains uses object identity here, because neither entity defines equals. The second
		// step updates the inverse list in memory only.
		if (!this.permissions.contains(p))
			this.permissions.add(p);
		if (!p.getRoles().contains(this))
			p.getRoles().add(this);
	}

	/**
	 * names 为逗号分隔的角色名，含本角色或任一上级角色的名字时为 true
	 */
	public boolean containRoleName(String names) {
		// The split does not trim. For example, "admin, user" yields "admin" and " user", and the
		// second never matches a role named "user". Matching is exact and case-sensitive, and a
		// null names throws NullPointerException.
		for (String n : names.split(",")) {
			if (n.equals(this.name))
				return true;
		}
		// Each call climbs one ancestor. For example, for a role named B whose parent is A,
		// passing "A" returns true at the second level.
		return getParent() != null && getParent().containRoleName(names);
	}

	/**
	 * 本角色及所有上级角色的权限，不重复
	 */
	public List<Permission> getAllPermissions() {
		List<Permission> list = new ArrayList<Permission>();
		// Starts at this role and stops after the root, whose parent is null. This role's
		// permissions come first, and a permission that an ancestor also grants is kept only once.
		for (Role r = this; r != null; r = r.getParent()) {
			for (Permission p : r.getPermissions()) {
				if (!list.contains(p))
					list.add(p);
			}
		}
		return list;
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

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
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

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public String getTypes() {
		return types;
	}

	public void setTypes(String types) {
		this.types = types;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public Role getParent() {
		return parent;
	}

	public void setParent(Role parent) {
		this.parent = parent;
	}

	public List<Role> getChildren() {
		return children;
	}

	public void setChildren(List<Role> children) {
		this.children = children;
	}

	public List<Permission> getPermissions() {
		return permissions;
	}

	public void setPermissions(List<Permission> permissions) {
		this.permissions = permissions;
	}

	public RoleGroup getRoleGroup() {
		return roleGroup;
	}

	public void setRoleGroup(RoleGroup roleGroup) {
		this.roleGroup = roleGroup;
	}

}
