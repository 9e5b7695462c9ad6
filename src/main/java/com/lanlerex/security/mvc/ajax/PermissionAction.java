/*
 * Ajax handlers for managing permissions: filtered listing, loading a permission's resources or
 * roles, moving permissions into a group, create, update, remove, and Excel import and export.
 * Each handler reads parameters from the WebForm, works through ISecurityService or
 * IPermissionGroupService, and returns either the JSON page or the form page carrying any errors.
 * On update, both sides of the permission–resource and permission–role links are kept in step: the
 * permission is removed from each old partner's list before its own lists are cleared and rebuilt
 * from the submitted ids.
 */
package com.lanlerex.security.mvc.ajax;

import com.pelrodor.container.annonation.Action;
import com.pelrodor.container.annonation.Inject;
import com.pelrodor.core.support.query.QueryObject;
import com.pelrodor.util.CommUtil;
import com.pelrodor.web.Module;
import com.pelrodor.web.Page;
import com.pelrodor.web.WebForm;
import com.pelrodor.web.ajax.AjaxUtil;
import com.pelrodor.web.core.AbstractPageCmdAction;
import com.pelrodor.web.core.FrameworkEngine;
import com.pelrodor.web.tools.IPageList;
import com.pelrodor.web.tools.ListQuery;
import com.pelrodor.web.tools.PageList;
import com.lanlerex.core.service.ExcelImport;
import com.lanlerex.core.service.ExcelReport;
import com.lanlerex.security.domain.Permission;
import com.lanlerex.security.domain.PermissionGroup;
import com.lanlerex.security.domain.Resource;
import com.lanlerex.security.domain.Role;
import com.lanlerex.security.service.IPermissionGroupService;
import com.lanlerex.security.service.ISecurityService;
import com.lanlerex.util.ActionUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.springframework.util.StringUtils;

@Action
public class PermissionAction extends AbstractPageCmdAction {
    @Inject
    private ISecurityService service;
    @Inject
    private IPermissionGroupService permissionGroupService;

    public void setPermissionGroupService(IPermissionGroupService permissionGroupService) {
        this.permissionGroupService = permissionGroupService;
    }

    public void setService(ISecurityService service) {
        this.service = service;
    }

    /**
     * Delegates straight to the list command.
     */
    public Page doInit(WebForm form, Module module) {
        return this.go("list");
    }

    public Page doList(WebForm form, Module module) {
        // ---- 搜索权限
        String searchKey = CommUtil.null2String(form.get("searchKey"));
        String permissionId = CommUtil.null2String(form.get("permissionId"));
        String isAll = CommUtil.null2String(form.get("all"));
        QueryObject query = (QueryObject) form.toPo(QueryObject.class);
        // Filters are exclusive and checked in order. A search key matches name or description
        // with wildcards added, so "admin" becomes "%admin%". Failing that, a permissionId lists
        // that parent's children. Failing that, unless all is "true", only permissions with no
        // parent are listed.
        if (StringUtils.hasLength(searchKey)) {
            searchKey = "%" + searchKey + "%";
            query.addQuery("(obj.name like ? or obj.description like ?)", new Object[]{searchKey, searchKey});
        } else if (StringUtils.hasLength(permissionId)) {
            // Long.parseLong throws NumberFormatException on a non-numeric permissionId.
            query.addQuery("obj.parent.id", Long.parseLong(permissionId), "=");
        } else if (!"true".equals(isAll)) {
            query.addQuery("(obj.parent is EMPTY)", null);
        }
        IPageList pageList = service.queryPermission(query);
        // Converts the page's entities for JSON before setting the page as the form's JSON result.
        AjaxUtil.convertEntityToJson(pageList);
        form.jsonResult(pageList);
        return Page.JSONPage;
    }

    public Page doLoadResource(WebForm form, Module module){
        String idstr = CommUtil.null2String(form.get("id"));
        if (!idstr.equals("")){
            Long id = Long.parseLong(idstr);
            Permission permission = this.service.getPermission(id);
            // Wraps the loaded permission's resource collection in a PageList so it goes out in
            // the same paged JSON shape as doList. An empty id returns the JSON page without
            // setting a result.
            IPageList pageList = new PageList(new ListQuery(permission.getResources()));
            pageList.doList(-1, 1, "", "");
            AjaxUtil.convertEntityToJson(pageList);
            form.jsonResult(pageList);
        }
        return Page.JSONPage;
    }

    public Page doLoadRole(WebForm form, Module module){
        String idstr = CommUtil.null2String(form.get("id"));
        if (!idstr.equals("")){
            Long id = Long.parseLong(idstr);
            Permission permission = this.service.getPermission(id);
            // Same as doLoadResource, but for the roles linked to the permission.
            IPageList pageList = new PageList(new ListQuery(permission.getRoles()));
            pageList.doList(-1, 1, "", "");
            AjaxUtil.convertEntityToJson(pageList);
            form.jsonResult(pageList);
        }
        return Page.JSONPage;
    }

    public Page doMoveToPermissionGroup(WebForm form, Module module) {
        Object obj = form.get("id");
        String parentId = CommUtil.null2String(form.get("parentId"));
        // Nothing changes unless both parentId and id are given; every non-blank id in the array
        // is then given the group named by parentId as its parent.
        if (StringUtils.hasLength(parentId) && obj != null) {
            PermissionGroup pg = permissionGroupService.getPermissionGroup(Long.parseLong(parentId));
            String[] ids = CommUtil.getStringArray(obj);
            for (String id : ids) {
                if (StringUtils.hasLength(id)) {
                    Permission p = service.getPermission(Long.parseLong(id));
                    p.setParent(pg);
                }
            }
        }
        return Page.JSONPage;
    }

    public Page doSave(WebForm form, Module module) {
        Permission cmd = new Permission();
        // Binds form fields onto a new Permission. Resource and role ids are resolved only when
        // binding produced no errors, and the permission is added after its links are set.
        form.toPo(cmd, true, false);
        if (!this.hasErrors()) {
            List resources = ActionUtil.processIds(form, "resources");
            for (int i = 0; i < resources.size(); i++) {
                cmd.addResource(service.getResource((Long) resources.get(i)));
            }
            List roles = ActionUtil.processIds(form, "roles");
            for (int i = 0; i < roles.size(); i++) {
                cmd.addRole(service.getRole((Long) roles.get(i)));
            }
            service.addPermission(cmd);
        }
        return this.pageForExtForm(form);
    }

    public Page doUpdate(WebForm form, Module module) {
        String idstr = CommUtil.null2String(form.get("id"));
        if (!idstr.equals("")) {
            Long id = Long.parseLong(idstr);
            Permission permission = service.getPermission(id);
            form.toPo(permission, true, false);
            if (!this.hasErrors()) {
                List<Serializable> resources = ActionUtil.processIds(form, "resources");
                // Removes this permission from each old resource's own permission list before
                // clearing, so no resource keeps a link back to it; the size check only skips an
                // empty loop.
                if (permission.getResources().size() > 0) {
                    for (Resource r : permission.getResources()) {
                        r.getPermissions().remove(permission);
                    }
                }
                permission.getResources().clear();
                // A null id list leaves the permission with no resources after the clear.
                if (resources != null) {
                    for (int i = 0; i < resources.size(); i++) {
                        permission.addResource(service.getResource((Long) resources.get(i)));

                    }
                }

                
                List roles = ActionUtil.processIds(form, "roles");
                // Same two-sided unlinking as for resources, applied to the old roles.
                if(permission.getRoles().size()>0){
                	for(Role r:permission.getRoles()){
                		r.getPermissions().remove(permission);
                	}
                }
                permission.getRoles().clear();
                if (roles != null) {
                    for (int i = 0; i < roles.size(); i++) {
                        permission.addRole(service.getRole((Long) roles.get(i)));

                    }
                }
                service.updatePermission(permission);
            }
        }
        return this.pageForExtForm(form);
    }

    public Page doRemove(WebForm form, Module module) {
        String id = CommUtil.null2String(form.get("id"));
        // Ids from ActionUtil.processIds are removed one by one. When that list is empty or null,
        // the single id parameter is used, and an empty value makes new Long throw
        // NumberFormatException.
        List<Serializable> list = ActionUtil.processIds(form);
        if (list != null && !list.isEmpty()) {
            for (Serializable i : list) {
                service.removePermission((Long) i);
            }
        } else {
            service.removePermission(new Long(id));
        }
        return this.pageForExtForm(form);
    }


    /**
     * Reads the uploaded "file" element and imports rows with the fields name, description,
     * operation and status. Each row is bound onto a new Permission and added only if the action
     * has no errors. Any exception from the run becomes a msg error, and the page is sent with
     * html content type.
     */
    public Page doImport(WebForm form) throws Exception {
        FileItem item = (FileItem) form.getFileElement().get("file");
        String[] fields = new String[]{"name", "description", "operation", "status"};
        ExcelImport im = new ExcelImport(item.getInputStream(), new ExcelImport.ImportService() {
            public void doImport(Map obj) {
                Permission a = new Permission();
                FrameworkEngine.form2Obj(obj, a, false, true);
                // This reads the error state of the whole enclosing action, not of the current
                // row.
                if (!PermissionAction.this.hasErrors()) {
                    service.addPermission(a);
                }
            }
        }, fields);
        try {
            im.run();
        } catch (Exception e) {
            this.addError("msg", "数据进入出错，请检查所选择的文件格式是否正确！");
        }
        Page page = this.pageForExtForm(form);
        page.setContentType("html");
        return page;
    }

    public Page doExport(WebForm form) throws Exception {
        QueryObject qo = (QueryObject) form.toPo(QueryObject.class);
        // The page size is set to -1 before the query so that the report is built from what
        // queryPermission returns for this form.
        qo.setPageSize(-1);
        String[] lables = new String[]{"权限名称", "编号", "简介", "操作值", "状态", "所属组", "资源"};
        String[] fields = new String[]{"name", "sn", "description", "operation", "status", "parentName", "resources"};
        IPageList pageList = service.queryPermission(qo);
        List list = pageList.getResult();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                Permission p = (Permission) list.get(i);
                // Each row becomes a map without roles or resources. Resources are then added back
                // as a joined string with a trailing comma, so two resources give "a,b,".
                // parentName is added only when a parent exists.
                Map map = CommUtil.obj2mapExcept(p, new String[]{"roles", "resources"});
                List<Resource> rs = p.getResources();
                if (rs!=null) {
                    String s = "";
                    for (int j = 0; j < rs.size(); j++) {
                        s = s + rs.get(j).getResStr() + ",";
                    }
                    map.put("resources", s);
                }
                if (p.getParent() != null) {
                    map.put("parentName", p.getParent().getName());
                }
                // Rows are replaced in place, so the list handed to ExcelReport holds maps rather
                // than Permission objects.
                list.set(i, map);
            }
        }
        ExcelReport report = new ExcelReport("系统权限信息", lables, fields, list);
        report.export();
        return Page.nullPage;
    }
 
    /**
     * Resolves each id to a Role through the service in list order; every id must be a Long or the
     * cast throws.
     */
    private List<Role> getRoles(List<Serializable> ids) {
		List<Role> roles = new ArrayList<Role>();
		for (Serializable id : ids) {
			Role role = this.service.getRole((Long) id);
			roles.add(role);
		}
		return roles;
	}

	/**
	 * Resolves each id to a Resource through the service in list order; every id must be a Long or
	 * the cast throws.
	 */
	private List<Resource> getResource(List<Serializable> ids) {
		List<Resource> resources = new ArrayList<Resource>();
		for (Serializable id : ids) {
			resources.add(this.service.getResource((Long) id));
		}
		return resources;
	}
}
