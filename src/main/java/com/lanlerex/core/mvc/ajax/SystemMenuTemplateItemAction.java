/*
 * Serves Ajax requests for menu template items: paged JSON lists, tree nodes for a tree loader,
 * create, update, delete, import from an uploaded file, and export to a report. Listing, tree
 * loading and export all build a query object, pass it to the injected service, and turn the
 * result into JSON or report rows. The tree loader and obj2treemap work as a pair: a prefix added
 * to node ids on the way out is stripped from the id sent back when a child level is requested.
 * Save and update fill an item's roles from its linked system menu.
 */
package com.lanlerex.core.mvc.ajax;

import com.pelrodor.container.annonation.Action;
import com.pelrodor.container.annonation.Inject;
import com.pelrodor.core.support.query.BaseQueryObject;
import com.pelrodor.core.support.query.QueryObject;
import com.pelrodor.util.CommUtil;
import com.pelrodor.web.Module;
import com.pelrodor.web.Page;
import com.pelrodor.web.WebForm;
import com.pelrodor.web.ajax.AjaxUtil;
import com.pelrodor.web.core.AbstractPageCmdAction;
import com.pelrodor.web.tools.IPageList;
import com.lanlerex.core.domain.SystemMenu;
import com.lanlerex.core.domain.SystemMenuTemplateItem;
import com.lanlerex.core.service.ExcelReport;
import com.lanlerex.core.service.ISystemMenuTemplateItemService;
import com.lanlerex.security.domain.Role;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.springframework.util.StringUtils;

@Action
public class SystemMenuTemplateItemAction extends AbstractPageCmdAction {
	@Inject
	private ISystemMenuTemplateItemService service;

	public void setService(ISystemMenuTemplateItemService service) {
		this.service = service;
	}

	public Page doIndex(WebForm f, Module m) {
		return forward("list");
	}

	/**
	 * Adds the template filter only when a template id is given. A blank parentId selects root
	 * items, which have no parent; otherwise it selects the direct children of that id. Form
	 * values are applied after these filters, and ordering falls back to sequence only when the
	 * form supplies none.
	 */
	public Page doList(WebForm form) {
		BaseQueryObject qo = new BaseQueryObject();
		String parentId = CommUtil.null2String(form.get("parentId"));
		String template=CommUtil.null2String(form.get("template"));
		if(StringUtils.hasLength(template)){
			qo.addQuery("obj.template.id", Long.parseLong(template), "=");
		}
		if(!StringUtils.hasLength(parentId)){
			qo.addQuery("(obj.parent is EMPTY)", null);
		}else{
			qo.addQuery("obj.parent.id", new Long(parentId), "=");
		}
		form.toPo(qo);
		qo.setAll(true);
		if(qo.getOrderBy()==null || "".equals(qo.getOrderBy())){
			qo.setOrderBy("sequence");
		}
		IPageList pageList = service.getSystemMenuTemplateItemBy(qo);
		AjaxUtil.convertEntityToJson(pageList);
		form.jsonResult(pageList);
		return Page.JSONPage;
	}
	/**
	 * The prefix lets the tree keep ids apart: with prefix "m", the id "m42" becomes "42" before
	 * lookup. Without a template, a single placeholder leaf with id "0" is returned.
	 */
	public Page doGetTree(WebForm form){//树的loader访问时的url调用
		String template=CommUtil.null2String(form.get("template"));
		String id = CommUtil.null2String(form.get("id"));//父节点即参数处的id
		String prefix=CommUtil.null2String(form.get("prefix"));
		List<Map> nodes=new ArrayList();
		if(!"".equals(prefix)){
			id=id.replaceAll(prefix, "");
		}
		QueryObject query = new QueryObject();//查询对象，这里还定义排序和分页
		if(StringUtils.hasLength(template)){
			query.addQuery("obj.template.id", Long.parseLong(template), "=");
			query.setPageSize(-1);
			if(!"".equals(id)){
				SystemMenuTemplateItem parent=service.getSystemMenuTemplateItem(new Long(id));
				query.addQuery("obj.parent", parent, "=");
			}else{
				query.addQuery("obj.parent is EMPTY", null);
			}
			query.setOrderBy("sequence");
			IPageList pageList = service.getSystemMenuTemplateItemBy(query);//查询，就是调用service的查询方法
			String checked = CommUtil.null2String(form.get("checked"));//带check的树的
			String all = CommUtil.null2String(form.get("all"));//查出所有的树结点
			// An empty level still gets a placeholder leaf, so the loader always receives at least
			// one node.
			if(pageList.getRowCount()>0){
				for (int i = 0; i < pageList.getResult().size(); i++) {
					SystemMenuTemplateItem category = (SystemMenuTemplateItem) pageList.getResult().get(i);
					// Any non-empty checked value adds checkboxes, but only the exact value "true"
					// for all loads the whole subtree.
					Map map=obj2treemap(category,!"".equals(checked),"true".equals(all),prefix);
					nodes.add(map);
				}
			}else{
				Map map=new HashMap();
				map.put("text", "无菜单");
				map.put("id", "0");
				map.put("leaf", true);//始终是子节点就OK
				map.put("icon", "images/menuPanel/tag_blue3.gif");	
				nodes.add(map);
			}
			
			form.jsonResult(nodes);
			return Page.JSONPage;
		}else{
			Map map=new HashMap();
			map.put("text", "无菜单");
			map.put("id", "0");
			map.put("leaf", true);//始终是子节点就OK
			map.put("icon", "images/menuPanel/tag_blue3.gif");				
			nodes.add(map);
			form.jsonResult(nodes);
			return Page.JSONPage;
		}
		
	}
	/**
	 * Builds one tree node. The id gets the prefix prepended, which doGetTree strips again.
	 * Optional keys are added only when non-empty. A node is a leaf when it has no children. With
	 * deep set, it recurses with the same flags, so the whole subtree is nested under "children".
	 */
	private Map obj2treemap(SystemMenuTemplateItem category,boolean checked,boolean deep,String prefix) {
		Map map=new HashMap();
		map.put("id", (StringUtils.hasLength(prefix)?prefix:"")+category.getId());
		map.put("text", category.getTitle());
		if(StringUtils.hasLength(category.getAppClass()))map.put("appClass", category.getAppClass());
		if(StringUtils.hasLength(category.getUrl()))map.put("script", category.getUrl());
		if(StringUtils.hasLength(category.getOtherScripts()))map.put("otherScripts", category.getOtherScripts());
		if(StringUtils.hasLength(category.getPack()))map.put("package", category.getPack());
		map.put("icon", StringUtils.hasLength(category.getIcon())?category.getIcon():"images/menuPanel/tag_blue3.gif");				
		map.put("leaf", category.getChildren().size()<1);
		if(checked){
				map.put("checked", false);
		}
		if(deep&&category.getChildren().size()>0){
			List list=new ArrayList();
			for(SystemMenuTemplateItem d:category.getChildren()){
				list.add(this.obj2treemap(d,checked,deep,prefix));
			}
			map.put("children", list);
			return map;
		}
		return map;
	}
	public Page doRemove(WebForm form) {
		Long id = new Long(CommUtil.null2String(form.get("id")));
		service.delSystemMenuTemplateItem(id);
		return pageForExtForm(form);
	}

	/**
	 * Each role from the linked menu is copied as a new Role carrying only its id. The item is
	 * therefore saved with the same roles by id, without holding the menu's own Role objects.
	 * Nothing is saved if form conversion recorded errors.
	 */
	public Page doSave(WebForm form) {
		SystemMenuTemplateItem object = (SystemMenuTemplateItem) form.toPo(SystemMenuTemplateItem.class);
			if(!hasErrors()){
				SystemMenu sm=object.getMenu();
				if(sm!=null){
					List<Role> news=new ArrayList<Role>();
					for(Role r:sm.getTheRoles()){
						Role ro=new Role();
						ro.setId(r.getId());
						news.add(ro);
					}
					object.setTheRoles(news);
				}
			service.addSystemMenuTemplateItem(object);
			}
		return pageForExtForm(form);
	}

	public Page doUpdate(WebForm form) {
		Long id = new Long(CommUtil.null2String(form.get("id")));
		SystemMenuTemplateItem object = service.getSystemMenuTemplateItem(id);
		form.toPo(object,true);
			// Menu roles are copied in only when the menu has roles and the item has none, so
			// roles already on the item are kept.
			if (!hasErrors()) {
				SystemMenu sm=object.getMenu();
				if(sm!=null&&sm.getTheRoles()!=null&&sm.getTheRoles().size()>0){
					if(object.getTheRoles()==null||object.getTheRoles().size()==0){
						List<Role> news=new ArrayList<Role>();
						for(Role r:sm.getTheRoles()){
							Role ro=new Role();
							ro.setId(r.getId());
							news.add(ro);
						}
						object.setTheRoles(news);
					}
				}
				service.updateSystemMenuTemplateItem(id, object);
			}
		
		return pageForExtForm(form);
	}
	/**
	 * 导入
	 */
	public Page doImport(WebForm form) throws Exception {
		// Reads the upload from the form field named "file" and passes its stream to the service.
		FileItem item=(FileItem) form.getFileElement().get("file");
		service.doImport(item.getInputStream(),0);
		Page page= pageForExtForm(form);
		// The response is marked as html rather than JSON.
		page.setContentType("html");
		return page;
	}
	/**
	 * 导出
	 */
	public Page doExport(WebForm form) throws Exception {
		// The query comes from the form, can be narrowed to one parent, and uses page size -1, as
		// the tree loader does.
		QueryObject qo = (QueryObject) form.toPo(QueryObject.class);
		String parentId = CommUtil.null2String(form.get("parentId"));
		if(!"".equals(parentId)){
			qo.addQuery("obj.parent.id", new Long(parentId), "=");
		}
		qo.setPageSize(-1);
		// lables and fields pair up by position, 15 each: the label at index i heads the column
		// filled from fields[i].
		String[] lables={"所属模板","对应系统菜单","名称","连接地址","类别","显示顺序","应用程序类","依赖脚本","包","图标","状态","初始参数","费用","角色","父菜单编码"};
		String[] fields={"template","menu","title","url","types","sequence","appClass","otherScripts","pack","icon","status","params","fee","theRoles","parentCode"};
		IPageList pageList = service.getSystemMenuTemplateItemBy(qo);
		List list = pageList.getResult();
		if(list!=null){
			for(int i=0;i<list.size();i++){
				SystemMenuTemplateItem p=(SystemMenuTemplateItem) list.get(i);
				// Copies the item's properties except roles, children and permissions. Those three
				// are left out so the entries below can replace them with display text.
				Map map= CommUtil.obj2mapExcept(p, new String[]{"theRoles","children","permissions"});
				List<Role> rs=p.getTheRoles();
				if(rs!=null){
					String s="";
					// Role names are joined with a trailing comma, e.g. roles A and B give "A,B,".
					for(Role r:rs){
						s+=r.getName()+",";
					}
					map.put("theRoles", s);
				}
				if(p.getTemplate()!=null){
					map.put("template",p.getTemplate().getTitle());
				}
				if(p.getMenu()!=null){
					map.put("menu",p.getMenu().getSn());
				}
				if(p.getParent()!=null){
					map.put("parentCode", service.getUniqueCode(p.getParent()));
				}
				// Replaces the entity at its index with the map, so after the loop the result list
				// holds report rows rather than entities.
				list.set(i, map);
			}
		}
		try {
			ExcelReport report=new ExcelReport("系统模板菜单详情",lables,fields,pageList.getResult());
			report.export();
		} catch (Exception e) {
			// The failure is printed and rethrown, so the caller still sees the exception.
			// Page.nullPage is returned only after a successful export.
			System.out.println("出错!");
			throw e;
		}
		return Page.nullPage;
	}
}
