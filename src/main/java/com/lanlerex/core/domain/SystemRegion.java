/*
 * Maps regions into a tree through a self-referencing parent link. children is the inverse side
 * (mappedBy parent), so JPA stores the relation only through each child's parent field. Adding a
 * region to another region's children without calling setParent saves nothing.
 */
package com.lanlerex.core.domain;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * 行政区域，通过 parent 与 children 构成树
 */
@Entity
@Table(name = "systemregion")
public class SystemRegion {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	private String sn;
	private String title;
	@ManyToOne
	private SystemRegion parent;
	@OneToMany(mappedBy = "parent")
	private List<SystemRegion> children = new ArrayList<SystemRegion>();

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public SystemRegion getParent() {
		return parent;
	}

	public void setParent(SystemRegion parent) {
		this.parent = parent;
	}

	public List<SystemRegion> getChildren() {
		return children;
	}

	public void setChildren(List<SystemRegion> children) {
		this.children = children;
	}

}
