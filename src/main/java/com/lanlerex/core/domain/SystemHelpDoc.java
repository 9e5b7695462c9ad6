/*
 * JPA entity for help documents. The documents form a tree through parent and children, hang off a
 * SystemMenu, and link to related documents through a many-to-many join table. Besides its audit
 * fields, each document holds a large content body that is marked for lazy fetching. toJSonObject
 * and toSimpleJSonObject flatten an instance into a Map, replacing each reference with a small map
 * of chosen properties, so that neither the entity graph nor the content body ends up in the
 * result.
 */
package com.lanlerex.core.domain;

import com.pelrodor.container.annonation.MultiPOLoad;
import com.pelrodor.container.annonation.POLoad;
import com.pelrodor.util.CommUtil;
import com.pelrodor.web.ajax.IJsonObject;
import com.lanlerex.security.domain.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.persistence.Basic;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinTable;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

@Entity
@Table(name = "systemhelpdoc")
public class SystemHelpDoc implements IJsonObject {
	/**
	 * Ids come from a JPA generator table rather than from an identity column or a sequence.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.TABLE)
	private Long id;
	/**
	 * 所属菜单
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@POLoad
	private SystemMenu menu;
	/**
	 * 对应应用的方法
	 */
	private String fun;
	/**
	 * 标题
	 */
	private String title;
	private Integer types;
	private String applyTo;
	private String url;
	/**
	 * 帮助的内容
	 */
	@Lob
	@Basic(fetch = FetchType.LAZY)
	private String content;
	/**
	 * 示范的链接地址
	 */
	private String demo;
	/**
	 * 审核状态
	 */
	private Boolean auditing;
	/**
	 * 贡献者
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	private User inputUser;
	/**
	 * 录入时间
	 */
	private Date inputTime;
	/**
	 * 修改者
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	private User modifyUser;
	/**
	 * 修改时间
	 */
	private Date modifyTime;
	/**
	 * 排序
	 */
	private Integer sequence;
	/**
	 * 层级关系
	 */
	@POLoad(name = "parent")
	@ManyToOne(fetch = FetchType.LAZY)
	private SystemHelpDoc parent;
	/**
	 * 所有子节点
	 */
	@OneToMany(mappedBy = "parent")
	private List<SystemHelpDoc> children = new ArrayList<SystemHelpDoc>();
	/**
	 * 相关项目
	 */
	@MultiPOLoad(targetClz = SystemHelpDoc.class)
	@ManyToMany
	@JoinTable(name = "SystemHelpDoc_RelativeItem")
	private List<SystemHelpDoc> relativeItems = new ArrayList<SystemHelpDoc>();

	/**
	 * Starts from every property except the references and the content body. Each non-null
	 * reference is then added back as a reduced map: menu as id, title, sn and appClass; both
	 * users as id, name and trueName; parent as id, title, module, appClass and fun. A null
	 * reference leaves its key absent. children and relativeItems are never written, so the output
	 * cannot recurse through the tree.
	 */
	public Map toJSonObject() {
		Map map = CommUtil.obj2mapExcept(this, new String[] { "menu",
				"content", "inputUser", "modifyUser", "parent", "children",
				"relativeItems" });
		if (menu != null)
			map.put("menu", CommUtil.obj2map(menu, new String[] { "id",
					"title", "sn", "appClass" }));
		if (inputUser != null)
			map.put("inputUser", CommUtil.obj2map(inputUser, new String[] {
					"id", "name", "trueName" }));
		if (modifyUser != null)
			map.put("modifyUser", CommUtil.obj2map(modifyUser, new String[] {
					"id", "name", "trueName" }));
		if (parent != null)
			map.put("parent", CommUtil.obj2map(parent, new String[] { "id",
					"title", "module", "appClass", "fun" }));
		return map;
	}

	/**
	 * Uses the same exclusions as toJSonObject but adds back only menu, so the user and parent
	 * keys are absent entirely.
	 */
	public Map toSimpleJSonObject() {
		Map map = CommUtil.obj2mapExcept(this, new String[] { "menu",
				"content", "inputUser", "modifyUser", "parent", "children",
				"relativeItems", "content" });
		if (menu != null)
			map.put("menu", CommUtil.obj2map(menu, new String[] { "id",
					"title", "sn", "appClass" }));
		return map;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public SystemMenu getMenu() {
		return menu;
	}

	public void setMenu(SystemMenu menu) {
		this.menu = menu;
	}

	public String getFun() {
		return fun;
	}

	public void setFun(String fun) {
		this.fun = fun;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * On a managed entity, reading content may trigger a separate load, since the column is a LOB
	 * marked for lazy fetching.
	 */
	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getDemo() {
		return demo;
	}

	public void setDemo(String demo) {
		this.demo = demo;
	}

	public Boolean getAuditing() {
		return auditing;
	}

	public void setAuditing(Boolean auditing) {
		this.auditing = auditing;
	}

	public Date getInputTime() {
		return inputTime;
	}

	public void setInputTime(Date inputTime) {
		this.inputTime = inputTime;
	}

	public Date getModifyTime() {
		return modifyTime;
	}

	public void setModifyTime(Date modifyTime) {
		this.modifyTime = modifyTime;
	}

	public Integer getSequence() {
		return sequence;
	}

	public void setSequence(Integer sequence) {
		this.sequence = sequence;
	}

	public SystemHelpDoc getParent() {
		return parent;
	}

	public void setParent(SystemHelpDoc parent) {
		this.parent = parent;
	}

	/**
	 * children is the inverse side, mapped by parent. Editing this list alone is not persisted;
	 * the stored link changes only through setParent on the child.
	 */
	public List<SystemHelpDoc> getChildren() {
		return children;
	}

	public void setChildren(List<SystemHelpDoc> children) {
		this.children = children;
	}

	/**
	 * relativeItems owns a self-referencing many-to-many link stored in
	 * SystemHelpDoc_RelativeItem. Each link runs one way: when A lists B, B's own list does not
	 * show A.
	 */
	public List<SystemHelpDoc> getRelativeItems() {
		return relativeItems;
	}

	public void setRelativeItems(List<SystemHelpDoc> relativeItems) {
		this.relativeItems = relativeItems;
	}

	public Integer getTypes() {
		return types;
	}

	public void setTypes(Integer types) {
		this.types = types;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getApplyTo() {
		return applyTo;
	}

	public void setApplyTo(String applyTo) {
		this.applyTo = applyTo;
	}

}
