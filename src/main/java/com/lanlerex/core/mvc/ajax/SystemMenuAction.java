/*
 * Serves the system-menu screens as Ajax actions. It lists a parent's child menus as JSON and
 * builds tree nodes for menu editors and for the current user's visible menu. It also creates,
 * updates, removes, moves and reorders menus, and imports or exports them as a spreadsheet. Create
 * and update bind the form onto a SystemMenu, then rebuild its role list from its permissions,
 * then persist it, and then keep the template items in step. Update snapshots the menu before
 * binding so the template items can compare old and new values. Visibility for the user tree
 * combines the menu's roles, its permissions and the current user's own permissions.
 */
package com.lanlerex.core.mvc.ajax;

import com.pelrodor.container.annonation.Action;
import com.pelrodor.container.annonation.Inject;
import com.pelrodor.core.support.query.BaseQueryObject;
import com.pelrodor.core.support.query.QueryObject;
import com.pelrodor.util.CommUtil;
import com.pelrodor.util.StringUtils;
import com.pelrodor.web.Module;
import com.pelrodor.web.Page;
import com.pelrodor.web.WebForm;
import com.pelrodor.web.ajax.AjaxUtil;
import com.pelrodor.web.core.AbstractPageCmdAction;
import com.pelrodor.web.tools.IPageList;
import com.pelrodor.web.tools.ListQuery;
import com.pelrodor.web.tools.PageList;
import com.lanlerex.core.domain.SystemMenu;
import com.lanlerex.core.service.ExcelReport;
import com.lanlerex.core.service.ISystemMenuService;
import com.lanlerex.core.service.ISystemMenuTemplateItemService;
import com.lanlerex.security.UserContext;
import com.lanlerex.security.domain.Permission;
import com.lanlerex.security.domain.Role;
import com.lanlerex.security.service.ISecurityService;
import com.lanlerex.security.service.IUserService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;

@Action(view = "core", autoToken = true)
public class SystemMenuAction extends AbstractPageCmdAction {
	private ISystemMenuService service;
	
	@Inject
	private ISecurityService permissionService;
	
	@Inject
	private IUserService  userService;
	
	@Inject 
	private ISystemMenuTemplateItemService systemMenuTemplateItemService;

	
	public void setUserService(IUserService userService) {
		this.userService = userService;
	}

	public void setSystemMenuTemplateItemService(
			ISystemMenuTemplateItemService systemMenuTemplateItemService) {
		this.systemMenuTemplateItemService = systemMenuTemplateItemService;
	}

	public void setPermissionService(ISecurityService permissionService) {
		this.permissionService = permissionService;
	}

	public void setService(ISystemMenuService service) {
		this.service = service;
	}

	public Page doInit(WebForm form, Module module) {
		return go("list");
	}

	/**
	 * An empty parentId selects top-level menus, and any other value selects the children of that
	 * id. A non-numeric value makes new Long throw NumberFormatException.
	 */
	public Page doList(WebForm form, Module module) {
		BaseQueryObject qo = new BaseQueryObject();
		String parentId = CommUtil.null2String(form.get("parentId"));
		if ("".equals(parentId)) {
			qo.addQuery("(obj.parent is EMPTY)", null);
		} else {
			qo.addQuery("obj.parent.id", new Long(parentId), "=");
		}
		form.toPo(qo);
		qo.setAll(true);
		// Sorting by sequence is only a default, used when the bound form left the order empty.
		if (qo.getOrderBy() == null || "".equals(qo.getOrderBy())) {
			qo.setOrderBy("sequence");
		}
		IPageList pageList = service.getSystemMenuBy(qo);
		AjaxUtil.convertEntityToJson(pageList);
		form.jsonResult(pageList);
		return Page.JSONPage;
	}

	/**
	 * Template items keyed by the menu id are deleted before the menu itself.
	 */
	public Page doRemove(WebForm form, Module module) {
		Long id = new Long(CommUtil.null2String(form.get("id")));
		systemMenuTemplateItemService.batchDeleteSystemMenuTemplateItems(new Long(CommUtil.null2String(form.get("id"))));
		service.delSystemMenu(id);
		return pageForExtForm(form);
	}

	public Page doUpdate(WebForm form, Module module) {
		Long id = Long.parseLong(CommUtil.null2String(form.get("id")));
		SystemMenu systemMenu = service.getSystemMenu(id);			
		SystemMenu  oldSystemMenu = null;
		// The shallow copy is taken before form.toPo overwrites the entity, so oldSystemMenu keeps
		// the pre-edit values that batchUpdateSystemMenuTemplateItems compares against. A failure
		// here is only printed, and the update carries on.
		try {
			oldSystemMenu = new SystemMenu();
			CommUtil.shallowCopy(systemMenu, oldSystemMenu);
		} catch (Exception e) {
			e.printStackTrace();
		}	
		form.toPo(systemMenu, true);
		 // Roles are derived from the permissions just bound from the form, so they must be
		 // rebuilt after toPo and before the save.
		 settingSystemMenuTheRoles(form ,systemMenu,oldSystemMenu);
		
		if (!hasErrors()) {
			boolean ret = service.updateSystemMenu(systemMenu);
			// Template items are only updated when the menu update reports success.
			if(ret){
				systemMenuTemplateItemService.batchUpdateSystemMenuTemplateItems(systemMenu,oldSystemMenu);
				form.addResult("msg", "修改成功");
			}
		}
		return pageForExtForm(form);
	}
	
	/**
	 * Rebuilds theRoles from the menu's permissions, and both form and oldSystemMenu go unread.
	 * With no permissions, the role list is cleared and left empty. Otherwise, each permission
	 * queries the roles whose permissions contain it, and every hit is passed to addTheRole.
	 * Example: permissions P1 and P2, with role A holding P1 and role B holding both, gives calls
	 * for A, B, B. Whether B is then stored twice depends on addTheRole.
	 */
	private void settingSystemMenuTheRoles(WebForm form, SystemMenu systemMenu, SystemMenu  oldSystemMenu){
		if(systemMenu.getPermissions()==null || systemMenu.getPermissions().isEmpty()){
			List<Role> roles = systemMenu.getTheRoles();
			if(roles!=null){
				roles.clear();
			}
			return ;
		}
		systemMenu.getTheRoles().clear();
		for(int j=0;j<systemMenu.getPermissions().size();j++){
			QueryObject qo = new QueryObject();
			qo.addQuery("(? MEMBER OF obj.permissions)",new Object[] { systemMenu.getPermissions().get(j)});
			// A page size of -1 is what this class uses wherever it reads a whole result list
			// rather than one page.
			qo.setPageSize(-1);
			List<?> list = permissionService.queryRole(qo).getResult();
			if(list!=null&&list.size()>0){
				for(int i=0;i<list.size();i++){
					Role r =(Role)list.get(i);	
					systemMenu.addTheRole(r);
				}
			}
		}
	}
	/**
	 * Answers with the id and name of each permission on the menu. A blank id, an unknown menu or
	 * a menu without permissions leaves the JSON result unset.
	 */
	public Page doLoadPermissions(WebForm form){
		String systemMenuId=CommUtil.null2String(form.get("systemMenuId"));
		if (StringUtils.hasLength(systemMenuId)) {
			SystemMenu systemMenu = service.getSystemMenu(Long.parseLong(systemMenuId));
			if(systemMenu!=null&&systemMenu.getPermissions()!=null&&systemMenu.getPermissions().size()>0){		
				List<Map<?,?>> list = new ArrayList<Map<?,?>>();
				Iterator<Permission> it = systemMenu.getPermissions().iterator();
				while (it.hasNext()) {
					Permission p = it.next();
					list.add(CommUtil.obj2map(p, new String[] { "id", "name" }));
				}		
				IPageList pageList = new PageList(new ListQuery(list));
				// Wrapping the list in a PageList and listing with page size -1 yields one page
				// that holds every permission row.
				pageList.doList(-1,1,null,null);
				form.jsonResult(pageList);
			}
		}
		return Page.JSONPage;
	}
	
	public Page doSave(WebForm form, Module module) {
		SystemMenu systemMenu = new SystemMenu();
		// The third toPo argument differs from update's two-argument call. Roles are derived with
		// no old menu, since nothing existed before.
		form.toPo(systemMenu, true, false);
		settingSystemMenuTheRoles(form, systemMenu,null);
		if (!hasErrors()) {
			Long ret = service.addSystemMenu(systemMenu);
			// Template items are added right after the add call, whether or not it returned an id.
			// Only the success message depends on ret.
			systemMenuTemplateItemService.batchAddSystemMenuTemplateItems(systemMenu);
			if (ret != null) {
				form.addResult("msg", "添加成功");
			}
		}
		return pageForExtForm(form);
	}

	/**
	 * Turns a menu into a tree-node map. The id is prefixed: prefix "m_" and id 12 give "m_12".
	 * The optional keys appear only when their value is non-empty. leaf is true when there are no
	 * children. With deep, children are converted recursively with the same checked flag and
	 * prefix.
	 */
	private Map obj2treemap(SystemMenu category, boolean checked, boolean deep,
			String prefix) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", (StringUtils.hasLength(prefix) ? prefix : "")
				+ category.getId());
		map.put("text", category.getTitle());
		if (StringUtils.hasLength(category.getAppClass()))
			map.put("appClass", category.getAppClass());
		if (StringUtils.hasLength(category.getUrl()))
			map.put("script", category.getUrl());
		if (StringUtils.hasLength(category.getOtherScripts()))
			map.put("otherScripts", category.getOtherScripts());
		if (StringUtils.hasLength(category.getPack()))
			map.put("package", category.getPack());
		map.put("icon", category.getIcon());
		map.put("leaf", category.getChildren().size() < 1);
		if (checked)
			map.put("checked", false);
		if (deep && category.getChildren().size() > 0) {
			List<Object> list = new ArrayList<Object>();
			for (SystemMenu d : category.getChildren()) {
				list.add(obj2treemap(d, checked, deep, prefix));
			}
			map.put("children", list);
		} else {
			return map;
		}
		return map;
	}

	public Page doGetTree(WebForm form) {
		// The client sends back prefixed ids, so the prefix is stripped first: "m_12" with prefix
		// "m_" becomes "12". replaceAll treats the prefix as a regular expression.
		String id = CommUtil.null2String(form.get("id"));
		String prefix = CommUtil.null2String(form.get("prefix"));
		if (!"".equals(prefix)) {
			id = id.replaceAll(prefix, "");
		}
		QueryObject query = new QueryObject();
		query.setPageSize(-1);
		// An empty id loads the root menus. Otherwise the parent entity is loaded and used as the
		// filter value.
		if (!"".equals(id)) {
			SystemMenu parent = service.getSystemMenu(new Long(id));
			query.addQuery("obj.parent", parent, "=");
		} else {
			query.addQuery("obj.parent is EMPTY", null);
		}
		query.setOrderBy("sequence");
		IPageList pageList = service.getSystemMenuBy(query);
		String checked = CommUtil.null2String(form.get("checked"));
		String all = CommUtil.null2String(form.get("all"));
		List<Map> nodes = new ArrayList<Map>();
		if (pageList.getRowCount() > 0) {
			for (int i = 0; i < pageList.getResult().size(); i++) {
				SystemMenu category = (SystemMenu) pageList.getResult().get(i);
				Map<String, Object> map = obj2treemap(category,
						!("".equals(checked)), "true".equals(all), prefix);
				nodes.add(map);
			}
		} else {
			// With no matching menus, a single placeholder leaf with id "0" is returned so the
			// tree still shows a node.
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("text", "无菜单");
			map.put("id", "0");
			map.put("leaf", true);
			nodes.add(map);
		}
		form.jsonResult(nodes);
		return Page.JSONPage;
	}

	public Page doGetMenu(WebForm form, Module module) {
		// Forces page size -1 into the form before delegating, so doList fills the form's JSON
		// result with every row. The XML view is returned instead of the JSON page.
		form.getTextElement().put("pageSize", -1);
		doList(form, module);
		return new Page("xmlMenuChoice",
				"classpath:com/pelrodor/core/views/xmlDirTree.xml");
	}
	
	/**
	 * 根据权限标识来加载菜单树 
	 * @param menu
	 * @param loadAll
	 * @return
	 */
	protected Map useMenu2treemap(SystemMenu menu,boolean loadAll){	
		// Joins role names with a trailing comma, so roles admin and editor give "admin,editor,".
		List<Role> roles = menu.getTheRoles();
		String r = "";
		if(roles!=null&&roles.size()>0){
			for(Role r1:roles){
				r += r1.getName() + ",";
			}
		}
		// The menu is shown when any of three holds. It can be open to all: status at least 0,
		// with no roles and no permissions. UserContext.isRole may accept the joined role string.
		// Or the user may directly hold one of its permissions. Otherwise null is returned, and
		// callers drop the node.
		if((menu.getStatus()>=0&&!StringUtils.hasLength(r)&&(menu.getPermissions()==null||menu.getPermissions().isEmpty()))
				||UserContext.isRole(r)
				||isExtraPermission(menu.getPermissions())){
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("id", menu.getId() + "");
			map.put("text", menu.getTitle());
			if (StringUtils.hasLength(menu.getAppClass()))
				map.put("appClass", menu.getAppClass());
			if (StringUtils.hasLength(menu.getUrl()))
				map.put("script", menu.getUrl());
			if (StringUtils.hasLength(menu.getOtherScripts()))
				map.put("otherScripts", menu.getOtherScripts());
			if (StringUtils.hasLength(menu.getPack()))
				map.put("package", menu.getPack());
			if (StringUtils.hasLength(menu.getParams()))
				map.put("params", menu.getParams());
			map.put("icon", menu.getIcon());
			// leaf reflects every child, visible or not. So a menu whose children are all hidden
			// gets leaf false and no children key.
			map.put("leaf", menu.getChildren()==null||menu.getChildren().isEmpty());
			if(loadAll){
				// With loadAll, hidden children (null) are skipped, and the children key is set
				// only when at least one survives.
				if(menu.getChildren()!=null&&!menu.getChildren().isEmpty()){
					List<Map> children = new ArrayList<Map>();
					for(SystemMenu cm:menu.getChildren()){
						Map temp = useMenu2treemap(cm,loadAll);
						if(temp!=null)
							children.add(temp);
					}
					if(children.size()>0)
						map.put("children", children);
				}else{
					return map;
				}				
			}else{
				map.put("leaf", menu.getChildren()==null||menu.getChildren().isEmpty());
			}
			return map;
		}else{
			return null;
		}
		
	}
	/**
	 * 判断是否有额外权限
	 * @return
	 */
	protected boolean isExtraPermission(List<Permission> permissions){
		// Reloads the current user through userService, even before checking the menu's list. It
		// returns true when any user permission id equals any menu permission id. Null or empty
		// lists on either side give false.
		List<Permission>  extras = userService.getUser(UserContext.getUser().getId()).getPermissions();
		if(permissions!=null && permissions.size()>0){
			if(extras!=null&&extras.size()>0){
				for(Permission extra:extras){
					for(Permission permission:permissions){
						if(extra.getId().equals(permission.getId())){
							return true;
						}
					}
				}
			}
		}
		return false;
	}
	public Page doGetUserMenuTree(WebForm form) {
		String sn = CommUtil.null2String(form.get("sn"));
		String id = CommUtil.null2String(form.get("id"));
		String all = CommUtil.null2String(form.get("all"));
		QueryObject qo = new QueryObject();
		// The parent filter is chosen in order: id first, then sn, and only then root menus. Menus
		// with negative status are always excluded.
		if(!"".equals(id)){			
			qo.addQuery("obj.parent.id", new Long(id), "=");
		}else if(!"".equals(sn)){
			qo.addQuery("obj.parent.sn", sn, "=");
		}else{
			qo.addQuery("(obj.parent is EMPTY)", null);
		}
		qo.addQuery("obj.status", 0, ">=");
		qo.setPageSize(-1);		
		qo.setOrderBy("sequence");
		List list = service.getSystemMenuBy(qo).getResult();	
		List<Map<String,Object>> nodes = new ArrayList<Map<String,Object>>();
		if(list!=null&&!list.isEmpty()){
			for(int i=0;i<list.size();i++){
				SystemMenu menu = (SystemMenu)list.get(i);
				Map<String, Object> map = useMenu2treemap(menu,"true".equals(all));
				// With all="true", a visible node is kept only if it has visible children or is a
				// real leaf. A parent whose children are all hidden is therefore dropped. Without
				// all, every visible node is kept.
				if(map!=null&&(map.get("children")!=null||!"true".equals(all)||Boolean.TRUE.equals(map.get("leaf")))){
					nodes.add(map);
				}
			}
		}
		form.jsonResult(nodes);
		return Page.JSONPage;
	}
	
	/**
	 * Loads a single level for menu pickers. It has no status or permission filtering and sends
	 * only id, title, leaf and the isTypes marker.
	 */
	public Page doGetMenuTree(WebForm form) {
		String id = CommUtil.null2String(form.get("id"));
		String checked = CommUtil.null2String(form.get("checked"));
		QueryObject qo = new QueryObject();
		if(!"".equals(id)){
			qo.addQuery("obj.parent.id", new Long(id), "=");
		}else{
			qo.addQuery("(obj.parent is EMPTY)", null);
		}
		qo.setPageSize(-1);
		qo.setOrderBy("sequence");
		List list = service.getSystemMenuBy(qo).getResult();
		List<Map> nodes = new ArrayList<Map>();
		if(list!=null&&!list.isEmpty()){
			for(int i=0;i<list.size();i++){
				SystemMenu menu = (SystemMenu)list.get(i);
				Map map = new HashMap();
				map.put("id", menu.getId() + "");
				map.put("text", menu.getTitle());
				map.put("isTypes", true);
				map.put("leaf", menu.getChildren()==null||menu.getChildren().isEmpty());
				if(!"".equals(checked))
					map.put("checked", false);
				nodes.add(map);
			}
		}
		form.jsonResult(nodes);
		return Page.JSONPage;
	}

	public Page doMove(WebForm form, Module module) {
		String currentId = CommUtil.null2String(form.get("currentId"));
		String moveTo = CommUtil.null2String(form.get("moveTo"));
		// An empty or non-numeric id throws NumberFormatException before the service is called.
		// The result message reports the service's boolean only.
		boolean ret = service.moveMenu(new Long(currentId), new Long(moveTo));
		if (ret)
			form.addResult("msg", "操作成功!");
		else
			form.addResult("msg", "操作失败!");
		return pageForExtForm(form);

	}

	public Page doImport(WebForm form) throws Exception {
		FileItem item = (FileItem) form.getFileElement().get("file");
		// The uploaded part named "file" is read as a stream and handed to the service with 0 as
		// its second argument. Its result is not checked.
		service.doImport(item.getInputStream(), 0);
		Page page = pageForExtForm(form);
		page.setContentType("html");
		return page;
	}

	public Page doExport(WebForm form) throws Exception {
		QueryObject qo = (QueryObject) form.toPo(QueryObject.class);
		String parentId = CommUtil.null2String(form.get("parentId"));
		if(!"".equals(parentId)){
			qo.addQuery("obj.parent.id",new Long(parentId),"=");
		}
		qo.setPageSize(-1);
		// Labels and fields are paired by index, 19 of each, so both arrays must change together.
		String[] lables = new String[] { "编号", "名称", "连接地址", "类别",
				"显示顺序", "应用程序类", "依赖脚本", "包", "图标", "状态", "初始参数", "费用", "权限类型",
				"父菜单", "是否系统", "后台Action", "老角色", "新角色" ,"功能点" };
		String[] fields = new String[] { "sn", "title", "url", "types",
				"sequence", "appClass", "otherScripts", "pack", "icon",
				"status", "params", "fee", "vrtype", "parentSn", "system",
				"actionClass", "theRole", "theRoles" ,"permissions"};
		IPageList pageList = service.getSystemMenuBy(qo);
		List list = pageList.getResult();
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				SystemMenu p = (SystemMenu) list.get(i);
				// Each entity row is replaced in place by a map. The collections are left out of
				// the automatic conversion and re-added as comma-joined names, and parentSn is
				// filled from the parent when there is one.
				Map map = CommUtil.obj2mapExcept(p, new String[] { "theRoles",
						"children" ,"permissions"});
				List<Role> rs = p.getTheRoles();
				if (rs != null) {
					String s = "";
					for (Role r : rs) {
						s += r.getName() + ",";
					}
					map.put("theRoles", s);
				}
				List<Permission> ps = p.getPermissions();
				if (ps != null) {
					String s = "";
					for (Permission r : ps) {
						s += r.getName() + ",";
					}
					map.put("permissions", s);
				}
				if (p.getParent() != null)
					map.put("parentSn", p.getParent().getSn());
				list.set(i, map);
			}
		}
		try {
			ExcelReport report = new ExcelReport("系统菜单信息", lables, fields,
					pageList.getResult());
			report.export();
		} catch (Exception e) {
			// The failure is printed and rethrown unchanged, so the caller still sees the original
			// exception.
			System.out.println("出错!");
			throw e;
		}
		return Page.nullPage;
	}
	
	/**
	 * sq is a 1-based position in the parent's menus sorted by ascending sequence. down="true"
	 * swaps with the next menu, and anything else swaps with the previous one. Example: three
	 * menus with sq=2 and down trade sequence values between list entries 1 and 2.
	 */
	public Page doSwapSequence(WebForm form, Module module) {
		QueryObject qo = (QueryObject) form.toPo(QueryObject.class);
		String pid = CommUtil.null2String(form.get("parentId"));
		if(!"".equals(pid)){
			qo.addQuery("obj.parent.id", new Long(pid), "=");
		}else{
			qo.addQuery("(obj.parent is EMPTY)", null);
		}
		qo.setOrderBy("sequence");
		qo.setOrderType("asc");
		List list = service.getSystemMenuBy(qo).getResult();
		int sq = CommUtil.null2Int(form.get("sq"));
		String op = CommUtil.null2String(form.get("down"));
		// This rejects sq below 1, moving down from the last position, and moving up from the
		// first position. Otherwise list.get would go out of range.
		if(sq-1<0||("true".equals(op)?sq>=list.size():sq-2<0)){
			addError("msg", "参数不正确！");
		}else{
			SystemMenu obj1 = (SystemMenu)list.get(sq-1);		
			Integer sequence = obj1.getSequence();
			SystemMenu obj2 = "true".equals(op)?(SystemMenu)list.get(sq):(SystemMenu)list.get(sq-2);	
			obj1.setSequence(obj2.getSequence());
			obj2.setSequence(sequence);
			// The two rows are saved in separate update calls.
			service.updateSystemMenu(obj1);
			service.updateSystemMenu(obj2);
		}
		return pageForExtForm(form);
	}

}
