/*
 * Serves Ajax requests for managing roles: listing and tree views, loading a role's permissions,
 * creating, updating and removing roles, and importing and exporting them as Excel. Lookups and
 * persistence go through ISecurityService, and replies are JSON pages or Ext form pages. Saving or
 * updating a role also asks ISystemMenuService to refresh which menus reference that role. The
 * menu tree marks the menus a role can reach, either through the role itself or through its parent
 * chain.
 */
package com.lanlerex.security.mvc.ajax;

import com.pelrodor.container.annonation.Action;
import com.pelrodor.container.annonation.Inject;
import com.pelrodor.core.support.query.QueryObject;
import com.pelrodor.util.CommUtil;
import com.pelrodor.util.StringUtils;
import com.pelrodor.web.Module;
import com.pelrodor.web.Page;
import com.pelrodor.web.WebForm;
import com.pelrodor.web.ajax.AjaxUtil;
import com.pelrodor.web.core.AbstractPageCmdAction;
import com.pelrodor.web.core.FrameworkEngine;
import com.pelrodor.web.tools.IPageList;
import com.pelrodor.web.tools.ListQuery;
import com.pelrodor.web.tools.PageList;
import com.lanlerex.core.domain.SystemMenu;
import com.lanlerex.core.service.ExcelImport;
import com.lanlerex.core.service.ExcelReport;
import com.lanlerex.core.service.ISystemMenuService;
import com.lanlerex.security.UserContext;
import com.lanlerex.security.domain.Permission;
import com.lanlerex.security.domain.Resource;
import com.lanlerex.security.domain.Role;
import com.lanlerex.security.domain.User;
import com.lanlerex.security.service.ISecurityService;
import com.lanlerex.util.ActionUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.lang.ArrayUtils;

@Action
public class RoleAction extends AbstractPageCmdAction {
    @Inject
    private ISystemMenuService systemMenuService;

    public void setSystemMenuService(ISystemMenuService systemMenuService) {
        this.systemMenuService = systemMenuService;
    }

    private ISecurityService service;

    public void setService(ISecurityService service) {
        this.service = service;
    }

    public Page doInit(WebForm form, Module module) {
        return go("list");
    }

    /**
     * Returns a JSON page of roles, optionally limited to the children of parentId, which must be
     * numeric when it is given.
     */
    public Page doList(WebForm form, Module module) {
        String parentId = CommUtil.null2String(form.get("parentId"));
        QueryObject query = (QueryObject) form.toPo(QueryObject.class);
        if (!"".equals(parentId)) {
            query.addQuery("obj.parent.id", new Long(parentId), "=");
        }
        User user = UserContext.getUser();
        if (user != null) {
            if (user.is("System_SAAS") && !user.is("System_Manager")) {
                //不是SAAS的管理员则排除系统中自带的角色组
                query.addQuery("(not obj.name like ?)", new Object[]{"System_%"});
            }
        }
        IPageList pageList = service.queryRole(query);
        AjaxUtil.convertEntityToJson(pageList);
        form.jsonResult(pageList);
        return Page.JSONPage;
    }

    /**
     * Builds a JSON list of the role's permissions, each reduced to id, name and description and
     * wrapped in an in-memory PageList. An empty id gives a JSON page without a result set.
     */
    public Page doLoadPermission(WebForm form, Module module) {
        String idstr = CommUtil.null2String(form.get("id"));
        if (!idstr.equals("")) {
            Long id = Long.parseLong(idstr);
            Role role = service.getRole(id);
            List temp = new ArrayList();
            for (int i = 0; i < role.getPermissions().size(); i++) {
                temp.add(CommUtil.obj2map(role.getPermissions().get(i), new String[]{"id", "name", "description"}));
            }
            IPageList pageList = new PageList(new ListQuery(temp));
            pageList.doList(-1, 1, "", "");
            AjaxUtil.convertEntityToJson(pageList);
            form.jsonResult(pageList);
        }
        return Page.JSONPage;
    }

    /**
     * 加载系统菜单树
     */
    public Page doGetSystemMenuTree(WebForm form) {
        // roleId chooses the mode. Without it, the children of id (or the root menus) are returned
        // as plain nodes. With it, menus whose status is -1 are skipped and menus the role can
        // reach are marked.
        String roleId = CommUtil.null2String(form.get("roleId"));
        String id = CommUtil.null2String(form.get("id"));
        String checked = CommUtil.null2String(form.get("checked"));
        QueryObject qo = new QueryObject();
        if (!"".equals(id)) {
            qo.addQuery("obj.parent.id", new Long(id), "=");
        } else {
            // No id means the top level, which is the menus without a parent.
            qo.addQuery("(obj.parent is EMPTY)", null);
        }
        qo.setPageSize(-1);
        qo.setOrderBy("sequence");
        Role role = StringUtils.hasLength(roleId) ? service.getRole(new Long(roleId)) : null;
        List list = systemMenuService.getSystemMenuBy(qo).getResult();
        List<Map> nodes = new ArrayList<Map>();
        if (!StringUtils.hasLength(roleId)) {
            if (list != null && !list.isEmpty()) {
                for (int i = 0; i < list.size(); i++) {
                    SystemMenu menu = (SystemMenu) list.get(i);
                    Map map = new HashMap();
                    map.put("id", menu.getId() + "");
                    map.put("text", menu.getTitle());
                    map.put("leaf", menu.getChildren() == null || menu.getChildren().isEmpty());
                    // Any non-empty checked parameter adds an unchecked checkbox to each node.
                    if (!"".equals(checked)) {
                        map.put("checked", false);
                    }
                    nodes.add(map);
                }
            }
            form.jsonResult(nodes);
            return Page.JSONPage;
        }
        if (list != null && list.size() > 0) {
            for (Object obj : list) {
                SystemMenu systemMenu = (SystemMenu) obj;
                // A missing status counts as 1, so only an explicit -1 hides the menu.
                Integer status = (systemMenu.getStatus() == null ? 1 : systemMenu.getStatus());
                if (status.equals(-1)) {
                    continue;
                }
                Map m = CommUtil.obj2map(systemMenu, new String[]{"id", "title"});
                m.put("id", systemMenu.getId() + "");
                m.put("text", systemMenu.getTitle());
                m.put("leaf", systemMenu.getChildren() == null || systemMenu.getChildren().isEmpty());
                if (!"".equals(checked)) {
                    m.put("checked", false);
                }
                boolean isExist = findMenuRole(systemMenu, role);
                if (isExist) {
                    // A reachable menu gets a check mark appended to the title that obj2map
                    // copied, and its isExist entry is stored as false.
                    m.put("text", m.get("title") + "&nbsp;&nbsp;&nbsp;&#8730;");
                    m.put("isExist", false);
                }
                nodes.add(m);
            }
        }
        form.jsonResult(nodes);
        return Page.JSONPage;
    }

    /**
     * A menu with no permissions is open to every role. Otherwise the menu matches when the role,
     * or any ancestor reached through parent links, is in the menu's roles. For example, a child
     * of a listed "manager" role matches through the recursion. In that case role must not be
     * null.
     */
    private boolean findMenuRole(SystemMenu systemMenu, Role role) {
        boolean ret = false;
        //如果菜单的权限为空，则表示不做控制
        if (systemMenu.getPermissions().size() > 0) {
            for (Role r : systemMenu.getTheRoles()) {
                if (r.getId().equals(role.getId())) {
                    return true;
                }
            }
            if (role.getParent() != null) {
                ret = findMenuRole(systemMenu, role.getParent());
            }
            return ret;
        }
        return true;
    }

    /**
     * Binds a new Role from the form and attaches each permission whose id was submitted under
     * permissions. It then saves the role and lets the menu service refresh menu-role links. If
     * binding reported errors, nothing is saved.
     */
    public Page doSave(WebForm form, Module module) {
        Role cmd = new Role();
        form.toPo(cmd, true, false);
        if (!hasErrors()) {
            List<Serializable> permissions = ActionUtil.processIds(form, "permissions");
            for (int i = 0; i < permissions.size(); i++) {
                cmd.addPermission(service.getPermission((Long) permissions.get(i)));
            }
            service.addRole(cmd);
            systemMenuService.updateSystemMenuTheRoles(cmd);
        }
        return pageForExtForm(form);
    }

    public Page doUpdate(WebForm form, Module module) {
        String idstr = CommUtil.null2String(form.get("id"));
        Long id = Long.parseLong(idstr);
        Role role = service.getRole(id);
        // The existing role is loaded first so that form binding overwrites only the submitted
        // fields.
        form.toPo(role, true);
        List<Long> removePermission = new ArrayList<Long>();

        if (!hasErrors()) {
            // Each current permission is unlinked on both sides and its id is remembered, so
            // removePermission starts as the full old set.
            if (role.getPermissions().size() > 0) {
                for (Permission p : role.getPermissions()) {
                    removePermission.add(p.getId());
                    p.getRoles().remove(role);
                }
            }
            role.getPermissions().clear();
            List<Serializable> permissions = ActionUtil.processIds(form, "permissions");
            for (int i = 0; i < permissions.size(); i++) {
                // Ids submitted again are struck from removePermission, leaving only the
                // permissions the role lost. For example, old ids {1,2,3} and submitted ids {2,4}
                // leave {1,3} to clean up.
                if (removePermission.contains(permissions.get(i))) {
                    removePermission.remove(permissions.get(i));
                }
                role.addPermission(service.getPermission((Long) permissions.get(i)));
            }
            try {
                service.updateRole(role);
                // After the role is saved, its name is removed from the resources of each lost
                // permission. Any exception from this block is reported as the form error msg.
                for (Serializable serializable : removePermission) {
                    updatePerminssion((Long) serializable, role.getName());
                }
                systemMenuService.updateSystemMenuTheRoles(role);
            } catch (Exception e) {
                addError("msg", e.getMessage());
            }
        }
        return pageForExtForm(form);
    }

    /**
     * Rewrites each resource's comma-separated roles without roleName, so "admin,editor,guest"
     * with editor gives "admin,guest". Empty role strings are left untouched, and strings without
     * the name are rejoined unchanged.
     */
    private void updatePerminssion(Long id, String roleName) {
        Permission p = service.getPermission(id);
        if (p != null && p.getResources() != null) {
            List<Resource> resources = p.getResources();
            for (Resource resource : resources) {
                String roleStr = resource.getRoles();
                if (StringUtils.hasLength(roleStr)) {
                    String[] roles = roleStr.split(",");
                    if (ArrayUtils.contains(roles, roleName)) {
                        roles = (String[]) ArrayUtils.removeElement(roles,
                                roleName);
                    }
                    resource.setRoles(org.apache.commons.lang.StringUtils.join(roles, ','));
                }
            }
        }
    }


    public Page doRemove(WebForm form, Module module) {
        // An empty or non-numeric id makes new Long throw NumberFormatException before anything is
        // removed.
        Long id = new Long(CommUtil.null2String(form.get("id")));
        service.removeRole(id);
        return pageForExtForm(form);
    }

    /**
     * 以Excel文件格式导入Role对象的数据。
     */
    public Page doImport(WebForm form) throws Exception {
        // The upload must be a file element named file.
        FileItem item = (FileItem) form.getFileElement().get("file");
        // 实例化ExcelImport对象时，要传递列名称数组，此数组中的内容，必须和Excel文件中列名的顺序保持一致。
        String[] fields = {"title",
                "sn", "description", "status"};
        ExcelImport im = new ExcelImport(item.getInputStream(), new ExcelImport.ImportService() {
            // Each map handed to this callback is keyed by the field names above and is bound to a
            // new Role, which is saved only when no errors are recorded.
            public void doImport(Map obj) {
                Role a = new Role();
                FrameworkEngine.form2Obj(obj, a, false, true);
                if (!hasErrors()) {
                    service.addRole(a);
                }
            }
        }, fields);
        try {
            // 执行导入操作
            im.run();
        } catch (Exception e) {
            addError("msg", "数据进入出错，请检查所选择的文件格式是否正确！");
        }
        Page page = pageForExtForm(form);
        page.setContentType("html");
        return page;
    }

    /**
     * 以Excel文件格式导出Role的信息。
     */
    public Page doExport(WebForm form) throws Exception {
        // All matching roles are exported unpaged. Each Role in the result list is replaced in
        // place by a map so that the derived columns can be filled.
        QueryObject qo = (QueryObject) form.toPo(QueryObject.class);
        qo.setPageSize(-1);
        // 设置导出文件中每列的数据名称
        String[] lables = {"角色名称", "角色编码", "角色简介",
                "状态", "父级", "类型", "权限", "角色组"};
        // 设置每列的数据在Role中的属性名称
        String[] fields = {"title", "name", "description", "status",
                "parentName", "types", "permissions", "roleGroupName"};
        IPageList pageList = service.queryRole(qo);
        List list = pageList.getResult();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                Role p = (Role) list.get(i);
                // The collection properties are left out of the copied map, and the permissions,
                // parentName and roleGroupName columns are then set from the related objects.
                Map map = CommUtil.obj2mapExcept(p, new String[]{"permissions", "users", "children"});
                List<Permission> rs = p.getPermissions();
                if (rs != null) {
                    String s = "";
                    for (int j = 0; j < rs.size(); j++) {
                        // Permission names are joined with a trailing comma, as in "read,write,".
                        s = s + rs.get(j).getName() + ",";
                    }
                    map.put("permissions", s);
                }
                if (p.getParent() != null) {
                    map.put("parentName", p.getParent().getName());
                }
                if (p.getRoleGroup() != null) {
                    map.put("roleGroupName", p.getRoleGroup().getName());
                }
                list.set(i, map);
            }
        }
        // 建立ExcelReport对象
        ExcelReport report = new ExcelReport("系统角色信息", lables, fields,
                pageList.getResult());
        report.export(); // 执行导出操作
        return Page.nullPage;
    }

    /**
     * Returns the children of one role as tree nodes. key names the parent property that id is
     * compared with. Each node's id is the numeric role id when key is id and the role name for
     * any other key.
     */
    public Page doGetRoleTree(WebForm form) {
        String key = CommUtil.null2String(form.get("key"));
        String id = CommUtil.null2String(form.get("id"));
        // key is concatenated into the query, so only plain property names are accepted
        if ("".equals(key) || !key.matches("\\w+")) key = "id";
        String checked = CommUtil.null2String(form.get("checked"));
        QueryObject qo = new QueryObject();
        if (!"".equals(id)) {
            // Only for key id is the value parsed to a Long; any other key is compared as the raw
            // string.
            qo.addQuery("obj.parent." + key, "id".equals(key) ? new Long(id) : id, "=");
        } else {
            qo.addQuery("(obj.parent is EMPTY)", null);
        }
        qo.setPageSize(-1);
        List list = service.queryRole(qo).getResult();
        List<Map> nodes = new ArrayList<Map>();
        if (list != null && !list.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {
                Role menu = (Role) list.get(i);
                Map map = new HashMap();
                map.put("id", "id".equals(key) ? (menu.getId() + "") : menu.getName());
                map.put("text", menu.getTitle());
                map.put("leaf", menu.getChildren() == null || menu.getChildren().isEmpty());
                if (!"".equals(checked)) {
                    map.put("checked", false);
                }
                nodes.add(map);
            }
        }

        form.jsonResult(nodes);
        return Page.JSONPage;
    }

    /**
     * Node ids are prefix plus role id, so prefix "r" and id 5 give "r5". With deep set, the
     * method recurses through all descendants and nests them under children. getChildren must not
     * return null here.
     */
    private Map obj2treemap(Role category, boolean checked, boolean deep, String prefix) {
        Map map = new HashMap();
        map.put("id", (StringUtils.hasLength(prefix) ? prefix : "") + category.getId());
        map.put("text", category.getTitle());
        map.put("leaf", !(category.getChildren().size() > 0));
        if (checked) {
            map.put("checked", false);
        }
        if (deep && category.getChildren().size() > 0) {
            List list = new ArrayList();
            for (Role d : category.getChildren()) {
                list.add(obj2treemap(d, checked, deep, prefix));
            }
            map.put("children", list);
        }
        return map;
    }

    public Page doGetTree(WebForm form) {
        String id = CommUtil.null2String(form.get("id"));
        String prefix = CommUtil.null2String(form.get("prefix"));
        // prefix is used as a regular expression by replaceAll to strip it from the id, so "r5"
        // with prefix "r" becomes "5".
        if (!"".equals(prefix)) {
            id = id.replaceAll(prefix, "");
        }
        QueryObject query = new QueryObject();
        query.setPageSize(-1);
        if (!"".equals(id)) {
            Role parent = service.getRole(new Long(id));
            query.addQuery("obj.parent", parent, "=");
        } else {
            query.addQuery("obj.parent is EMPTY", null);
        }
        IPageList pageList = service.queryRole(query);
        String checked = CommUtil.null2String(form.get("checked"));
        String all = CommUtil.null2String(form.get("all"));
        List<Map> nodes = new ArrayList<Map>();
        // When there are no child roles, a single placeholder leaf with id "0" and the text "无角色"
        // (no roles) is returned.
        if (pageList.getRowCount() > 0) {
            for (int i = 0; i < pageList.getResult().size(); i++) {
                Role category = (Role) pageList.getResult().get(i);
                Map map = obj2treemap(category, !"".equals(checked), "true".equals(all), prefix);
                nodes.add(map);
            }
        } else {
            Map map = new HashMap();
            map.put("text", "无角色");
            map.put("id", "0");
            map.put("leaf", true);
            nodes.add(map);
        }
        form.jsonResult(nodes);
        return Page.JSONPage;
    }


}
