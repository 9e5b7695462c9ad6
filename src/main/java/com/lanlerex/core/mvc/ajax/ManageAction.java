/*
 * Handles the admin console's ajax commands. doBefore puts the year, the user's personality and
 * the current user into the form (or a placeholder user when no user exists at all), and then
 * calls the base class. The personality commands load, save, reset or partly overwrite the stored
 * Personality through IPersonalityService; they take the user from UserContext and change nothing
 * when none is logged in. doCheckLogin delegates the credential check to IUserService.
 */
package com.lanlerex.core.mvc.ajax;

import com.pelrodor.container.annonation.Inject;
import com.pelrodor.core.support.query.QueryObject;
import com.pelrodor.util.CommUtil;
import com.pelrodor.web.ActionContext;
import com.pelrodor.web.Module;
import com.pelrodor.web.Page;
import com.pelrodor.web.WebForm;
import com.pelrodor.web.core.AbstractPageCmdAction;
import com.lanlerex.core.domain.Personality;
import com.lanlerex.core.service.IPersonalityService;
import com.lanlerex.core.service.LogicException;
import com.lanlerex.security.UserContext;
import com.lanlerex.security.domain.Role;
import com.lanlerex.security.domain.SystemUser;
import com.lanlerex.security.domain.User;
import com.lanlerex.security.service.IUserService;

import java.util.Date;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;

public class ManageAction extends AbstractPageCmdAction {
	@Inject
	protected IPersonalityService personalityService;

	@Inject
	protected IUserService userService;

	public void setPersonalityService(IPersonalityService personalityService) {
		this.personalityService = personalityService;
	}

	public void setUserService(IUserService userService) {
		this.userService = userService;
	}

	@Override
	public Object doBefore(WebForm form, Module module) {
		User user = UserContext.getUser();
		// Only the year is stored in the session, formatted with the pattern yyyy.
		ActionContext.getContext().getSession()
				.setAttribute("currentServerTime", CommUtil.formatDate("yyyy", new Date()));
		form.addResult("personality", this.getPersonality(form));
		if (user != null) {			
			// The user is reloaded by id, so the view gets the stored record rather than the
			// object held by UserContext.
			user = userService.getUser(user.getId());
			form.addResult("user", user);
			form.addResult("currentTime", new Date());
		} else {
			// With nobody logged in, a query with page size 1 only asks whether any user exists,
			// using the row count of the page list.
			QueryObject qo = new QueryObject();
			qo.setPageSize(1);
			int rows = userService.getUserBy(qo).getRowCount();
			// When there are no users at all, the view gets an unsaved SystemUser with id -1
			// holding one role named SystemSetup, also with id -1.
			if (rows <= 0) {
				SystemUser u = new SystemUser();
				u.setName("系统初始化");
				u.setTrueName("系统初始化");
				u.setId(-1L);
				Role r = new Role();
				r.setId(-1L);
				r.setName("SystemSetup");
				u.getRoles().add(r);
				form.addResult("user", u);
			}
		}
		return super.doBefore(form, module);
	}

	public void doIndex(WebForm form) {
		String userAgent = ActionContext.getContext().getRequest().getHeader("user-agent");
		// ff is true when "Firefox" appears after the first character of the User-Agent header. If
		// the header is absent, indexOf is called on null and throws a NullPointerException.
		form.addResult("ff", userAgent.indexOf("Firefox") > 0 || userAgent.indexOf("Firefox") > 0);
	}

	public Page doSavePersonality(WebForm form) {
		User user = UserContext.getUser();
		if (user != null) {
			Personality obj = (Personality) form.toPo(Personality.class);
			obj.setUser(user);
			// Several commonFunction values are joined with commas; for example, a and b become
			// "a,b". When the field is absent, the value set by toPo is kept.
			if (form.get("commonFunction") != null) {
				String[] arrs = CommUtil.getStringArray(form.get("commonFunction"));
				obj.setCommonFunctions(StringUtils.join(arrs, ','));
			}
			this.personalityService.updatePersonality(null, obj);
		}

		return this.pageForExtForm(form);
	}

	@SuppressWarnings("unchecked")
	protected Personality getPersonality(WebForm form) {
		User user = UserContext.getUser();
		Personality p = null;
		if (user != null && user.getId() > 0) {
			Personality obj = this.personalityService.getPersonality(user);
			if (obj != null) {
				p = new Personality();
				CommUtil.shallowCopy(obj, p);
				p.setUser(null);
			}
		}
		return p;
	}

	@SuppressWarnings("unchecked")
	public Page doLoadPersonality(WebForm form) {
		Personality p = this.getPersonality(form);
		if (p != null) {
			// With no personality, no JSON result is set, but the JSON page is still returned.
			form.jsonResult(p.toJSonObject());
		}
		return Page.JSONPage;
	}

	public Page doResetPersonality(WebForm form) {
		User user = UserContext.getUser();
		if (user != null) {
			Personality obj = this.personalityService.getPersonality(user);
			if (obj != null) {
				this.personalityService.delPersonality(obj.getId());
			}
		}
		return Page.JSONPage;
	}

	public Page doChangePortalMode(WebForm form) {
		User user = UserContext.getUser();
		Map<?, ?> fields = form.getTextElement();
		if (user != null) {
			Personality obj = this.personalityService.getPersonality(user);
			// A new personality bound to the user is created when none is stored. portalMode
			// becomes null when the field is absent or cannot be read as a number.
			if (obj == null) {
				obj = new Personality();
				obj.setUser(user);
			}
			obj.setPortalMode(MapUtils.getInteger(fields, "portalMode"));
			this.personalityService.updatePersonality(null, obj);
		}

		return this.pageForExtForm(form);
	}

	public Page doResetDesktop(WebForm form) {
		User user = UserContext.getUser();
		if (user != null) {
			Personality obj = this.personalityService.getPersonality(user);
			if (obj == null) {
				obj = new Personality();
				obj.setUser(user);
			}
			// Only the portals are copied from the default personality; the user's other settings
			// are kept.
			Personality obj2 = personalityService.getDefaultPersonality();
			obj.setPortals(obj2.getPortals());
			this.personalityService.updatePersonality(null, obj);
		}
		return Page.JSONPage;
	}

	public Page doCheckLogin(WebForm form, Module module) {
		if (UserContext.ACEGI) {
			UserContext.ACEGI = false;
		}
		// Credentials come from the j_username and j_password fields; the remote address is passed
		// to login as well.
		String name = CommUtil.null2String(form.get("j_username"));
		String pwd = CommUtil.null2String(form.get("j_password"));
		try {
			userService.login(name, pwd, ActionContext.getContext().getRequest().getRemoteAddr());
		} catch (LogicException e) {
			// The message is read back from the request attribute rather than from the exception.
			// Any LoginMsg already on the request is therefore reported too. The page forwards to
			// index whether or not the login succeeded.
			ActionContext.getContext().getRequest().setAttribute("LoginMsg", e.getMessage());
		}
		String msg = (String) ActionContext.getContext().getRequest().getAttribute("LoginMsg");
		if (org.springframework.util.StringUtils.hasLength(msg))
			addError("msg", msg);
		return forward("index");
	}

	/**
	 * 加载菜单
	 */
	public Page loadMenu(WebForm form) {
		return new Page("common", "/commons/adminMenu.html");
	}
}
