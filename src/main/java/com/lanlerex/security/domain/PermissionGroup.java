/*
 * Groups permissions and can nest under a parent group through a self-reference. No children list
 * is mapped, so finding subgroups takes a query on parent.
 */
package com.lanlerex.security.domain;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * 权限组，可有上级组
 */
@Entity
public class PermissionGroup {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	private String name;
	/**
	 * sequence is a nullable sort key with no default.
	 */
	private Integer sequence;
	@ManyToOne
	private PermissionGroup parent;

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

	public Integer getSequence() {
		return sequence;
	}

	public void setSequence(Integer sequence) {
		this.sequence = sequence;
	}

	public PermissionGroup getParent() {
		return parent;
	}

	public void setParent(PermissionGroup parent) {
		this.parent = parent;
	}

}
