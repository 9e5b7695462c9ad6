/*
 * JPA entity for a menu node. Menus form a tree through parent and children, with children ordered
 * by sequence. Each menu carries the roles that may see it, its permissions, and a vrtype string
 * that isShow matches against. The entity is held in Hibernate's second-level cache with
 * non-strict read-write, so readers may briefly see stale state after an update. Title, sequence,
 * url and id are inherited.
 */
package com.lanlerex.core.domain;

import com.pelrodor.container.annonation.Field;
import com.pelrodor.container.annonation.FormPO;
import com.pelrodor.container.annonation.MultiPOLoad;
import com.pelrodor.container.annonation.POLoad;
import com.pelrodor.container.annonation.Validator;
import com.pelrodor.util.CommUtil;
import com.pelrodor.web.ajax.IJsonObject;
import com.lanlerex.security.domain.Permission;
import com.lanlerex.security.domain.Role;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "systemmenu")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@FormPO(disInject = "id,children")
public class SystemMenu extends BaseMenu implements IJsonObject {

	/**
	 * sn must be unique across all menus, fits in 32 characters, and is marked required by the
	 * form validator.
	 */
	@Column(length = 32, unique = true)
	@Field(validator = @Validator(name = "string", value = "blank;trim;max:32", required = true))
	private String sn;
	/**
	 * 上级分类
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@POLoad
	private SystemMenu parent;
	@Column(length = 100)
	private String vrtype;
	private String theRole;
	/**
	 * 可以查看此菜单的角色
	 */
	@ManyToMany(cascade = { CascadeType.PERSIST, CascadeType.MERGE })
	@JoinTable(name = "systemmenu_roles")
	@MultiPOLoad(targetClz = Role.class)
	private List<Role> theRoles = new ArrayList<Role>();
	/**
	 * 是否是系统菜单
	 */
	@Column(name = "issystem")
	private Boolean system = false;
	/**
	 * 孩子节点
	 */
	@OneToMany(mappedBy = "parent")
	@OrderBy("sequence asc")
	private List<SystemMenu> children = new ArrayList<SystemMenu>();

	// 对应的Action
	private String actionClass = "";

	/**
	 * Permissions have no cascade, so each one must already be persisted before a menu referencing
	 * it is saved.
	 */
	@ManyToMany
	@MultiPOLoad(targetClz = Permission.class)
	private List<Permission> permissions = new ArrayList<Permission>();

	/**
	 * Starts from every property except theRoles, parent, children and roles, then rewrites each
	 * relation as small maps: parent (only when set) as id, sn and title; each role as id, sn and
	 * title; each child as id, name and title; each permission as id, name and description.
	 * Walking the three collections loads them if they are still lazy, which needs an open
	 * persistence session.
	 */
	public Object toJSonObject() {
		Map map = CommUtil.obj2mapExcept(this, new String[] { "theRoles",
				"parent", "children", "roles" });
		if (parent != null)
			map.put("parent", CommUtil.obj2map(parent, new String[] { "id",
					"sn", "title" }));
		// 翻译角色集合
		List<Map> list = new ArrayList<Map>();
		for (Role r : theRoles) {
			list.add(CommUtil.obj2map(r, new String[] { "id", "sn", "title" }));
		}
		map.put("theRoles", list);
		// list is rebound to a fresh ArrayList before each collection, because the previous list
		// object is already stored in the map.
		list = new ArrayList<Map>();
		for (SystemMenu r : children) {
			list.add(CommUtil.obj2map(r, new String[] { "id", "name", "title" }));
		}
		map.put("children", list);
		list = new ArrayList<Map>();
		for (Permission r : permissions) {
			list.add(CommUtil.obj2map(r, new String[] { "id", "name",
					"description" }));
		}
		map.put("permissions", list);
		return map;
	}

	/**
	 * children is the inverse side, mapped by parent and loaded in ascending sequence order; only
	 * setParent on the child changes the stored link.
	 */
	public List<SystemMenu> getChildren() {
		return children;
	}

	public void setChildren(List<SystemMenu> children) {
		this.children = children;
	}

	public SystemMenu getParent() {
		return parent;
	}

	public void setParent(SystemMenu parent) {
		this.parent = parent;
	}

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public String getVrtype() {
		return vrtype;
	}

	public void setVrtype(String vrtype) {
		this.vrtype = vrtype;
	}

	/**
	 * Matches by substring, not by whole entry: with vrtype "admin,user", both "user" and "min"
	 * give true. A null type or a null vrtype gives false.
	 */
	public boolean isShow(String type) {
		if (type == null || vrtype == null)
			return false;
		if (vrtype.indexOf(type) >= 0) {
			return true;
		}
		return false;
	}

	/**
	 * Null sequences sort before set ones, and two null ones are equal; equal sequences fall back
	 * to title order. Sequences 3 and 5 give -2.
	 */
	public int compareTo(Object o) {
		if (o == null)
			return 1;
		SystemMenu menu = (SystemMenu) o;
		if (menu.getSequence() == null)
			return this.getSequence() == null ? 0 : 1;
		if (this.getSequence() == null)
			return -1;
		if ((this.getSequence() - menu.getSequence()) == 0)
			return this.getTitle().compareTo(menu.getTitle());
		else
			return this.getSequence() - menu.getSequence();
	}

	/**
	 * A null url gives "#". The value "listMenu" becomes a manage_left link that carries this
	 * menu's id, so id 7 gives "manage.ejf?easyJWebCommand=manage_left&pid=7". Any other url is
	 * returned unchanged.
	 */
	public String getRealLink() {
		if (getUrl() == null)
			return "#";
		if ("listMenu".equals(getUrl())) {
			return "manage.ejf?easyJWebCommand=manage_left&pid=" + getId();
		} else {
			return getUrl();
		}
	}

	/**
	 * 添加的时候判断是否重复添加role，此处用id判断，id.equals
	 * 
	 * @param role
	 */
	public void addTheRole(Role role) {
		if (this.getTheRoles() == null) {
			this.theRoles = new ArrayList<Role>();
		}
		// With role ids 1 and 2 present, adding another instance with id 2 changes nothing, while
		// a role with id 3 is appended at the end.
		for (Iterator iterator = this.getTheRoles().iterator(); iterator
				.hasNext();) {
			Role r = (Role) iterator.next();
			if (r.getId().equals(role.getId())) {
				return;
			}
		}
		this.getTheRoles().add(role);
	}

	/**
	 * Removes only the first role whose id equals the given one; when no role matches, the list is
	 * left unchanged.
	 */
	public void removeTheRole(Role role) {
		for (Iterator iterator = this.getTheRoles().iterator(); iterator
				.hasNext();) {
			Role r = (Role) iterator.next();
			if (r.getId().equals(role.getId())) {
				this.getTheRoles().remove(r);
				// Returning straight after the list's own remove matters: advancing the iterator
				// over a list modified outside it would throw ConcurrentModificationException.
				return;
			}
		}
	}

	/**
	 * 是否是系统菜单
	 * 
	 * @param system
	 */
	public void setSystem(Boolean system) {
		this.system = system;
	}

	/**
	 * 是否是系统菜单
	 */
	public Boolean getSystem() {
		return system;
	}

	/**
	 * theRoles cascades saving and merging, but not removal: removing a menu keeps its roles.
	 */
	public List<Role> getTheRoles() {
		return theRoles;
	}

	public void setTheRoles(List<Role> theRoles) {
		this.theRoles = theRoles;
	}

	/**
	 * 对应的Action
	 */
	public String getActionClass() {
		return actionClass;
	}

	public void setActionClass(String actionClass) {
		this.actionClass = actionClass;
	}

	/**
	 * 菜单上的权限
	 */
	public List<Permission> getPermissions() {
		return permissions;
	}

	public void setPermissions(List<Permission> permissions) {
		this.permissions = permissions;
	}

	public String getTheRole() {
		return theRole;
	}

	public void setTheRole(String theRole) {
		this.theRole = theRole;
	}

}
