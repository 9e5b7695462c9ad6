/*
 * A JPA entity for one entry of a menu template. It links the owning template, an underlying
 * SystemMenu, an optional parent entry and the roles granted to the entry; its children are the
 * entries whose parent points back here, ordered by sequence. toJSonObject builds a map for the
 * web layer in which each related object is replaced by a small map of a few fields, so the parent
 * and child links are not followed recursively.
 */
package com.lanlerex.core.domain;

import com.pelrodor.container.annonation.MultiPOLoad;
import com.pelrodor.container.annonation.POLoad;
import com.pelrodor.util.CommUtil;
import com.pelrodor.web.ajax.IJsonObject;
import com.lanlerex.security.domain.Role;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

@Entity
@Table(name = "systemmenutemplateitem")
public class SystemMenuTemplateItem extends BaseMenu implements IJsonObject {
	@ManyToOne(fetch = FetchType.LAZY)
	@POLoad
	private SystemMenuTemplate template;
	// 关联的菜单
	@ManyToOne(fetch = FetchType.LAZY)
	@POLoad
	private SystemMenu menu;
	@ManyToOne(fetch = FetchType.LAZY)
	@POLoad
	private SystemMenuTemplateItem parent;

	/**
	 * Stored in the join table systemmenutemplateitem_roles. The list starts empty, so the role
	 * loop in toJSonObject also runs on a newly created item.
	 */
	@ManyToMany
	@JoinTable(name = "systemmenutemplateitem_roles")
	@MultiPOLoad(targetClz = Role.class)
	private List<Role> theRoles = new ArrayList<Role>();

	/**
	 * This is the inverse side, mapped by the child's parent field. In JPA only that field decides
	 * the stored link, so adding an item to this list alone is not persisted.
	 */
	@OneToMany(mappedBy = "parent")
	@OrderBy("sequence asc")
	private List<SystemMenuTemplateItem> children = new ArrayList<SystemMenuTemplateItem>();

	public Object toJSonObject() {
		// The five relation fields are excluded here and added back below in reduced form. A null
		// template, menu or parent leaves its key out of the map, while theRoles and children are
		// always present as lists, possibly empty.
		Map map = CommUtil.obj2mapExcept(this, new String[] { "theRoles",
				"parent", "children", "menu", "template" });
		if (parent != null) {
			map.put("parent", CommUtil.obj2map(parent, new String[] { "id",
					"title" }));
		}
		if (menu != null) {
			// The menu is serialized through its own toJSonObject, so it carries more than the id
			// and title given for parent and template.
			map.put("menu", menu.toJSonObject());
		}
		if (template != null) {
			map.put("template", CommUtil.obj2map(template, new String[] { "id",
					"title" }));
		}
		List list = new ArrayList();
		for (Role r : this.theRoles) {
			list.add(CommUtil.obj2map(r, new String[] { "id", "sn", "title" }));
		}
		map.put("theRoles", list);
		list = new ArrayList();
		// Each child is reduced to id, name and title; its own children are not included.
		for (SystemMenuTemplateItem r : this.children) {
			list.add(CommUtil
					.obj2map(r, new String[] { "id", "name", "title" }));
		}
		map.put("children", list);
		return map;
	}

	public SystemMenuTemplate getTemplate() {
		return template;
	}

	public void setTemplate(SystemMenuTemplate template) {
		this.template = template;
	}

	public SystemMenu getMenu() {
		return menu;
	}

	public void setMenu(SystemMenu menu) {
		this.menu = menu;
	}

	public SystemMenuTemplateItem getParent() {
		return parent;
	}

	public void setParent(SystemMenuTemplateItem parent) {
		this.parent = parent;
	}

	public List<Role> getTheRoles() {
		return theRoles;
	}

	public void setTheRoles(List<Role> theRoles) {
		this.theRoles = theRoles;
	}

	public List<SystemMenuTemplateItem> getChildren() {
		return children;
	}

	public void setChildren(List<SystemMenuTemplateItem> children) {
		this.children = children;
	}

}
