/*
 * Answers an Ajax request from a page asking which of its named controls the current user may use,
 * and can also return that user's saved query objects. Each submitted action and command pair is
 * turned into an action class name and a do-method name. That pair is looked up as a MODULE
 * resource that carries permissions, and the resource's roles are checked with AuthorizationUtil.
 * The permitted names, plus any query objects, go into one map that is returned as JSON.
 */
package com.lanlerex.security.mvc.ajax;

import com.pelrodor.container.annonation.Action;
import com.pelrodor.container.annonation.Inject;
import com.pelrodor.core.support.query.QueryObject;
import com.pelrodor.util.AuthorizationUtil;
import com.pelrodor.util.CommUtil;
import com.pelrodor.web.Globals;
import com.pelrodor.web.Module;
import com.pelrodor.web.Page;
import com.pelrodor.web.WebForm;
import com.pelrodor.web.ajax.AjaxUtil;
import com.pelrodor.web.core.AbstractCmdAction;
import com.pelrodor.web.core.FrameworkEngine;
import com.pelrodor.web.tools.IPageList;
import com.lanlerex.core.service.IUserQueryObjectService;
import com.lanlerex.security.UserContext;
import com.lanlerex.security.domain.ResourceType;
import com.lanlerex.security.service.ISecurityService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.util.StringUtils;

@Action
public class PermissionCheckAction extends AbstractCmdAction {
    @Inject
    private AuthorizationUtil authorizationUtil;
    @Inject
    private ISecurityService service;
    @Inject
    private IUserQueryObjectService userQueryObjectService;

    public void setAuthorizationUtil(AuthorizationUtil authorizationUtil) {
        this.authorizationUtil = authorizationUtil;
    }

    public void setService(ISecurityService service) {
        this.service = service;
    }

    public void setUserQueryObjectService(IUserQueryObjectService userQueryObjectService) {
        this.userQueryObjectService = userQueryObjectService;
    }

    public Page doInit(WebForm form, Module module) {
        // names, actions and cmds are parallel arrays in which entry i of each describes one
        // control, so cmds and names must be at least as long as actions.
        String[] names = CommUtil.getStringArray(form.get("names"));
        String[] urls = CommUtil.getStringArray(form.get("actions"));
        String[] cmds = CommUtil.getStringArray(form.get("cmds"));
        List<String> list = new ArrayList<>();
        if (urls != null) {
            for (int i = 0; i < urls.length; i++) {
                // Each row holds the resource's roles string and a permission id, for
                // permission-protected resources whose resStr matches either the exact
                // Class:method or the Class:ALL wildcard.
                String sql = "select r.roles,ps.id from Resource r join r.permissions ps where r.havePermission=? and (r.resStr =? or r.resStr=?) and r.type=? ";
                String clzName = urls[i];
                String suffix = "." + Globals.MAPPING_SUFFIX;
                // A value that contains a slash or ends with the mapping suffix is a URL path
                // rather than a class name. It is given a leading slash and stripped of the
                // suffix, so "user" followed by the suffix becomes "/user", and then it is mapped
                // to its module's action name.
                if (clzName.indexOf("/") >= 0 || clzName.endsWith(suffix)) {
                    if (clzName.charAt(0) != '/') {
                        clzName = "/" + clzName;
                    }
                    if (clzName.endsWith(suffix)) {
                        clzName = clzName.substring(0, clzName.length() - suffix.length());
                    }
                    Module modu = FrameworkEngine.findModule(clzName);
                    clzName = modu.getAction();
                }
                String methodName = cmds[i];
                // A command such as "list" becomes "doList" to match the Class:doList resource
                // form, while an empty command is kept as it is.
                if (StringUtils.hasLength(methodName)) {
                    methodName = "do" + methodName.substring(0, 1).toUpperCase() + methodName.substring(1);
                }
                List rs = service.query(sql, new Object[]{true, clzName + ":" + methodName, clzName + ":ALL", ResourceType.MODULE}, -1, 1);
                boolean ret = false;
                // When no protected resource matches, the control is unrestricted and its name is
                // allowed.
                if (rs != null && rs.size() > 0) {
                    if (UserContext.getUser() == null) {
                        // With no logged-in user the whole loop ends here, so neither this name
                        // nor any later one is added to the result.
                        break;
                    }
                    String t = "";
                    // The role strings of all matching rows are joined with trailing commas, so
                    // rows "admin" and "manager,audit" give "admin,manager,audit,". If any row's
                    // permission is among the user's disabled permission ids, the string is
                    // emptied and the control is denied.
                    for (int j = 0; j < rs.size(); j++) {
                        if (rs.get(j) != null) {
                            Object[] obj = (Object[]) rs.get(j);
                            String r = obj[0].toString();
                            if (UserContext.getUser().getDisablePermissionsIds().contains(obj[1])) {
                                t = "";
                                break;
                            }
                            if (StringUtils.hasLength(r)) {
                                t += r + ",";
                            }
                        }
                    }
                    // Access needs a non-empty role string that authorizationUtil.is accepts.
                    if (StringUtils.hasLength(t) && authorizationUtil.is(t)) {
                        ret = true;
                    }
                } else {
                    ret = true;
                }
                if (ret) {
                    list.add(names[i]);
                }
            }
        }
        Map<String, Object> map = new HashMap<>();
        map.put("permissions", list);
        // When queryObjectName is given, the current user's stored query objects with that name
        // are fetched with page size -1 and added under queryObjects if a result exists.
        String objName = CommUtil.null2String(form.get("queryObjectName"));
        if (StringUtils.hasLength(objName)) {
            QueryObject qo = (QueryObject) form.toPo(QueryObject.class);
            qo.addQuery("obj.objName", objName, "=");
            qo.addQuery("obj.user", UserContext.getUser(), "=");
            qo.setPageSize(-1);
            IPageList pageList = userQueryObjectService.getUserQueryObjectBy(qo);
            AjaxUtil.convertEntityToJson(pageList);
            if (pageList.getResult() != null) {
                map.put("queryObjects", pageList.getResult());
            }
        }
        form.jsonResult(map);
        return Page.JSONPage;
    }
}
