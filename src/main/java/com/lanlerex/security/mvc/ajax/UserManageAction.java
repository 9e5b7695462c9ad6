/*
 * Web action for managing system users (operators): listing, adding, editing, locking, deleting,
 * changing or resetting passwords, and assigning roles and permissions. Each do handler reads
 * request values from the WebForm and calls the user service, which subclasses supply through
 * getUserService. It then returns a page, a redirect to another command such as listSU, or a JSON
 * page. Listing goes through resovleQO, which builds the query, and adList, which puts the
 * resulting page list into the form. The security service is used only to load the permission and
 * role lists for the role and permission edit page.
 */
package com.lanlerex.security.mvc.ajax;

import com.pelrodor.container.annonation.Action;
import com.pelrodor.core.support.query.QueryObject;
import com.pelrodor.util.CommUtil;
import com.pelrodor.util.MD5;
import com.pelrodor.web.ActionContext;
import com.pelrodor.web.Module;
import com.pelrodor.web.Page;
import com.pelrodor.web.WebForm;
import com.pelrodor.web.ajax.AjaxUtil;
import com.pelrodor.web.core.AbstractPageCmdAction;
import com.pelrodor.web.tools.IPageList;
import com.pelrodor.web.tools.ListQuery;
import com.pelrodor.web.tools.PageList;
import com.lanlerex.security.domain.Role;
import com.lanlerex.security.domain.SystemUser;
import com.lanlerex.security.domain.User;
import com.lanlerex.security.query.UserQueryObject;
import com.lanlerex.security.service.ISecurityService;
import com.lanlerex.security.service.IUserService;
import com.lanlerex.util.ActionUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Action
public abstract class UserManageAction extends AbstractPageCmdAction {
	/**
	 * Set through setSecurityService and read by doShowRolePermission with no null check.
	 */
	protected ISecurityService securityService;

	public void setSecurityService(ISecurityService securityService) {
		this.securityService = securityService;
	}

	public Page doIndex(WebForm f, Module m) {
		return forward("list");
	}

	// 添加系统用户(操作员)
	public Page doAddSU(WebForm form, Module module) {
		return page("addSU");
	}

	// 编辑系统用户(操作员)
	public Page doEditSU(WebForm form, Module module) {
		// null2String turns a missing id into an empty string, so the check below covers both
		// absent and blank ids; a non-numeric id makes Long.parseLong throw NumberFormatException.
		String id = CommUtil.null2String(form.get("id"));
		if (!"".equals(id)) {
			Long ids = Long.parseLong(id);
			SystemUser su = this.getUserService().getSystemUser(ids);
			if (su != null) {
				// The user's fields are put into the form and edit is flagged, so the shared addSU
				// page shows an edit form; an unknown or missing id falls through to the list.
				form.addPo(su);
				form.addResult("edit", "true");
				return module.findPage("addSU");
			}
		}
		return go("listSU");
	}
	
	// 锁定用户
	public Page doLockSU(WebForm form,Module module){
		this.locks(form);
		return go("listSU");
	}

	// 添加保存系统用户(操作员)
	public Page doSaveSU(WebForm form, Module module) {
		// Both passwords are read before toPo copies the form into a new SystemUser. The checks
		// run in order (binding errors, duplicate name, password mismatch), and the first failure
		// forwards back to AddSU with an error.
		String repassword = (String) form.get("repassword");
		String password = (String) form.get("password");
		SystemUser su = (SystemUser) form.toPo(SystemUser.class);

		if (this.hasErrors()) {
			form.set("id", null);
			return forward("AddSU");
		}
		if (this.getUserService().hasDupilUserName(su.getName())) {
			this.addError("name", "用户名已存在");
			return forward("AddSU");
		}
		if (!repassword.equals(password)) {
			this.addError("repassword", "确认密码不正确");
			return forward("AddSU");
		}
		// The request's remote address is stored as the new user's last login IP before saving.
		su.setLastLoginIP(ActionContext.getContext().getRequest()
				.getRemoteAddr());
		this.getUserService().addSystemUser(su);
		return go("listSU");
	}

	// 获得系统用户(操作员)列表
	public Page doListSU(WebForm form, Module module) {
		UserQueryObject uqo = this.resovleQO(form);
		IPageList pageList = this.getUserService().getSystemUserBy(uqo);
		return this.adList(form, module, pageList, "SU");
	}

	// 修改密码
	public Page doChangePSW(WebForm form, Module module) {
		String id = CommUtil.null2String(form.get("id"));
		String newPSW = CommUtil.null2String(form.get("password"));
		String rnewPSW = CommUtil.null2String(form.get("password1"));
		String oldPSW = CommUtil.null2String(form.get("oldPassword"));

		// A blank id skips every check and only returns the form result.
		if (!"".equals(id)) {
			Long ids = Long.parseLong(id);
			User user = this.getUserService().getUser(ids);
			System.out.println("修改密码...");
			// Only the first failing check is recorded: empty old password, empty new password, an
			// old password whose MD5 differs from the stored value, then a mismatched
			// confirmation. The service is called only when no error exists.
			if ("".equals(oldPSW)) {
				this.addError("oldPSW", "旧密码不能为空");
			} else if ("".equals(newPSW)) {
				this.addError("newPSW", "新密码不能为空");
			} else if (!user.getPassword().equals(MD5.encode(oldPSW))) {
				this.addError("oldPSW", "你的旧密码不正确");
			} else if (!newPSW.equals(rnewPSW)) {
				this.addError("rnewPSW", "确认密码不正确");
			}
			if (!this.hasErrors()) {
				this.getUserService().changePSW(ids, newPSW);
			}
		}
		return pageForExtForm(form);
	}

	// 保存编辑用户信息
	public Page doUpdateSU(WebForm form) {
		// The form is bound onto the loaded user, not a new object, and saved under the same id; a
		// missing id makes new Long throw NumberFormatException.
		Long userId = new Long((String) form.get("id"));
		SystemUser systemUser = getUserService().getSystemUser(userId);
		form.toPo(systemUser);
		if (this.hasErrors()) {
			return this.forward("AddSU");
		}
		getUserService().updateSystemUser(userId, systemUser);
		return this.go("listSU");
	}

	// 跳转到修改用户密码界面
	public Page doChangePSWEdit(WebForm form, Module module) {
		return page("changePSWEdit");
	}

	public Page doDelSU(WebForm form, Module module) {
		// After deleting, doListSU is reused so the refreshed list and the success message render
		// in the same request.
		this.dels(form);
		form.addResult("msg", "删除成功");
		return doListSU(form, module);
	}

	public Page doShowRolePermission(WebForm form, Module module) {
		String id = CommUtil.null2String(form.get("id"));
		if (!"".equals(id)) {
			Long ids = Long.parseLong(id);
			User user = getUserService().getUser(ids);
			String type = "个人用户";
			if (user instanceof SystemUser) {
				type = "系统用户";
			}
			form.addResult("type", type);
			form.addPo(user);
			QueryObject queryObject = new QueryObject();
			// The same query object, with page size -1, serves both the permission query and the
			// role query.
			queryObject.setPageSize(-1);
			IPageList pageList = this.securityService.queryPermission(queryObject);
			form.addResult("permissionList", pageList.getResult());
			pageList = this.securityService.queryRole(queryObject);
			form.addResult("roleList", pageList.getResult());
		}
		return page("userRolePermissionEdit");
	}

	@SuppressWarnings("unchecked")
	public Page doUpdateRolePermission(WebForm form, Module module) {
		String id = CommUtil.null2String(form.get("id"));
		if (!"".equals(id)) {
			Long ids = Long.parseLong(id);
			User user = getUserService().getUser(ids);
			// processIds collects the selected ids from the named form fields; permissions are
			// updated before roles. The redirect goes to the system user list or to the general
			// list, depending on the user's type.
			List<Serializable> permissions = ActionUtil.processIds(form, "permissions");
			List<Serializable> roles = ActionUtil.processIds(form, "roles");
			getUserService().updateUserPermissions(user, permissions);
			getUserService().updateUserRoles(user, roles);
			form.getFileElement().clear();
			if(user instanceof SystemUser){
				return go("listSU");
			}else{
				return go("list");
			}
		}
		return page("userRolePermissionEdit");
	}

	@SuppressWarnings("unchecked")
	public Page doLoadPermission(WebForm form) {
		Long id = new Long(CommUtil.null2String(form.get("id")));
		User obj = this.getUserService().getUser(id);
		// The permissions are wrapped in an in-memory page list so they can be converted to JSON.
		// With no permissions, no JSON result is set.
		if (obj.getPermissions().size() > 0) {
			List list = new ArrayList();
			list.addAll(obj.getPermissions());
			IPageList pageList = new PageList(new ListQuery(list));
			pageList.doList(-1, 1, "", "");
			AjaxUtil.convertEntityToJson(pageList);
			form.jsonResult(pageList);
		}
		return Page.JSONPage;
	}
	
	public Page doInitializePassword(WebForm form) {
		Long id = new Long(CommUtil.null2String(form.get("id")));
		User obj =  this.getUserService().getUser(id);
		if (obj.getPermissions().size() >= 0) {
			// The password is reset to whatever the service reports as the initial password.
			getUserService().changePSW(id, getUserService().getInitializePassword());
		}
		return pageForExtForm(form);
	}

	public Page doLoadRole(WebForm form) {
		Long id = new Long(CommUtil.null2String(form.get("id")));
		User obj =  this.getUserService().getUser(id);
		// Roles whose names contain System_ are hidden unless obj.is("System_Manager") holds. They
		// are collected first and removed after the loop, so the list is not changed while it is
		// indexed. Example: roles Editor and System_Admin on a user without System_Manager leave
		// only Editor.
		if (obj.getRoles().size() > 0) {
			List list = new ArrayList();
			List deleteL = new ArrayList();
			list.addAll(obj.getRoles());
			// 非System_Manager用户不显示System_角色
			for (int i = 0; i < list.size(); i++) {
				String name = ((Role) list.get(i)).getName();
				if (name.indexOf("System_") >= 0) {
					if (!obj.is("System_Manager"))
						deleteL.add(list.get(i));
				}
			}
			list.removeAll(deleteL);
			IPageList pageList = new PageList(new ListQuery(list));
			pageList.doList(-1, 1, "", "");
			AjaxUtil.convertEntityToJson(pageList);
			form.jsonResult(pageList);
		}
		return Page.JSONPage;
	}

	/**
	 * Builds the list query: an optional substring match on name (queryName ab becomes like %ab%),
	 * setAll(true), and a status >= -1 condition; toPo then binds the remaining form values onto
	 * the query.
	 */
	protected UserQueryObject resovleQO(WebForm form) {
		UserQueryObject uqo = new UserQueryObject();
		String name = CommUtil.null2String(form.get("queryName"));
		if (!"".equals(name)) {
			uqo.addQuery("obj.name", "%" + name + "%", "like");
		}
		uqo.setAll(true);
		uqo.addQuery("obj.status >= -1", null);
		form.toPo(uqo);
		return uqo;
	}

	protected Page adList(WebForm form, Module module, IPageList pageList,
			String type) {
		// Records the user type, SU from doListSU, next to the page list for the shared list page.
		CommUtil.saveIPageList2WebForm(pageList, form);
		form.addResult("userType", type);
		return this.page("list");
	}

	/**
	 * Both batch helpers read the selected ids with processIds and pass them unchanged to the
	 * service.
	 */
	protected void locks(WebForm form) {
		List<Serializable> ids = ActionUtil.processIds(form);
		this.getUserService().batchLockUsers(ids);
	}

	protected void dels(WebForm form) {
		List<Serializable> ids = ActionUtil.processIds(form);
		this.getUserService().batchDelUsers(ids);
	}

	/**
	 * Supplied by subclasses; every user lookup and update in this action goes through it.
	 */
	protected abstract IUserService getUserService();
}
