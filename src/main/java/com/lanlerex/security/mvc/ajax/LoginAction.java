/*
 * Handles login, logout and password-change requests. doCheckLogin checks the session captcha,
 * calls the user service to log in, and then routes to the error, manage-page or success handler.
 * Failures pass between steps as the LoginMsg request attribute, which doLogin turns into the
 * error message. On success the stored login count is increased, an optional LoginForward can
 * supply the page, and otherwise the user's preferred locale from Personality goes into the
 * session. A per-instance counter, reset by doInit, limits how many checks may fail before access
 * is denied.
 */
package com.lanlerex.security.mvc.ajax;

import com.pelrodor.container.annonation.Inject;
import com.pelrodor.container.annonation.InjectDisable;
import com.pelrodor.util.CommUtil;
import com.pelrodor.util.I18n;
import com.pelrodor.util.MD5;
import com.pelrodor.util.StringUtils;
import com.pelrodor.web.ActionContext;
import com.pelrodor.web.Globals;
import com.pelrodor.web.Module;
import com.pelrodor.web.Page;
import com.pelrodor.web.WebForm;
import com.pelrodor.web.core.AbstractPageCmdAction;
import com.pelrodor.web.tools.widget.Html;
import com.lanlerex.core.domain.Personality;
import com.lanlerex.core.service.IPersonalityService;
import com.lanlerex.core.service.LogicException;
import com.lanlerex.security.UserContext;
import com.lanlerex.security.domain.User;
import com.lanlerex.security.service.IUserService;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public class LoginAction extends AbstractPageCmdAction {
    @Inject
    protected com.lanlerex.security.service.IUserService userService;
    @Inject
    protected IPersonalityService personalityService;

    public void setPersonalityService(IPersonalityService personalityService) {
        this.personalityService = personalityService;
    }

    /**
     * Incremented by every doCheckLogin and reset by doInit; once it is above 50, doLoginErr
     * answers with access denied instead of the login error.
     */
    @InjectDisable
    protected int loginTimes = 0;
    /**
     * Optional; when set, doLoginSuccess returns its page before locale handling and before the
     * result fields are added.
     */
    protected LoginForward forwardService;

    public Page doInit(WebForm form, Module module) {
        this.loginTimes = 0;
        return new Page("init", "login.html", "html");
    }

    public Page doLogin(WebForm form, Module module) {
        // doCheckLogin sets LoginMsg when the captcha or the service login fails; if it is absent
        // or empty, the generic loginFaild text is used.
        String msg = (String) ActionContext.getContext().getRequest()
                .getAttribute("LoginMsg");
        this
                .addError("msg", msg != null && !"".equals(msg) ? msg : I18n
                        .get("loginFaild"));
        return this.pageForExtForm(form);
    }

    public Page doCheckLogin(WebForm form, Module module) {
        if (UserContext.ACEGI)
            UserContext.ACEGI = false;
        // The counter rises before any validation, so successful checks also count toward the
        // limit.
        loginTimes++;
        HttpServletRequest request = ActionContext.getContext().getRequest();
        String name = CommUtil.null2String(form.get("j_username"));
        String pwd = CommUtil.null2String(form.get("j_password"));
        String randomCode = CommUtil.null2String(form.get("randomCode"));
        String rand = CommUtil.null2String(request.getSession().getAttribute(
                "rand"));
        // The captcha is removed from the session right after it is read, so each generated code
        // can be checked only once and a retry needs a new code.
        request.getSession().removeAttribute("rand");
        try {
            // The service login runs only when a non-empty code equals the session value, so an
            // empty code never passes even when the session holds no code.
            if (StringUtils.hasLength(randomCode) && randomCode.equals(rand))
                userService.login(name, pwd,
                        ActionContext.getContext().getRequest().getRemoteAddr());
            else
                request.setAttribute("LoginMsg", "Incorrect verification code");
        } catch (LogicException e) {
            // Service-level failures arrive as LogicException, and their message becomes LoginMsg.
            request.setAttribute("LoginMsg", e.getMessage());
        }
        String msg = (String) request.getAttribute("LoginMsg");
        String html = CommUtil.null2String(form.get("html"));
        // A non-empty html field with no error returns the manage page directly, which bypasses
        // doLoginSuccess and so skips the login-count update and locale handling.
        if (!"".equals(html) && msg == null) {
            return new Page("manage", "manage.ejf", "html");
        }
        if (msg != null) {
            return this.doLoginErr(form, module);
        }
        return this.doLoginSuccess(form, module);
    }

    public Page doLoginSuccess(WebForm form, Module module) {
        User user = UserContext.getUser();
        // With no user in UserContext the login did not take effect, so this falls back to the
        // error response built by doLogin.
        if (user == null) {
            return doLogin(form, module);

        }
        // Reloads the user through the service and increments loginTimes, treating null as zero so
        // that a first login records 1.
        User user2 = userService.getUser(user.getId());
        user2
                .setLoginTimes(user2.getLoginTimes() == null ? 1 : user2
                        .getLoginTimes() + 1);

        if (forwardService != null) {
            return forwardService.forward();
        }
        Personality personality = personalityService.getPersonality(user);
        if (personality != null && StringUtils.hasLength(personality.getLang())) {
            // A tag such as zh-CN splits into new Locale("zh","CN"). A value with four or more
            // parts matches no case, so local stays null when it is stored in the session.
            String[] locals = personality.getLang().split("-");
            Locale local = null;
            switch (locals.length) {
                case 1:
                    local = new Locale(locals[0]);
                    break;
                case 2:
                    local = new Locale(locals[0], locals[1]);
                    break;
                case 3:
                    local = new Locale(locals[0], locals[1], locals[2]);
                    break;
            }
            ActionContext.getContext().getSession().setAttribute(
                    Globals.LOCALE_SESSION, local);
        }
        // The personality, user id and name are added as results to the returned form page.
        form.addResult("personality", personality);
        form.addResult("id", user2.getId());
        form.addResult("name", user2.getName());
        return this.pageForExtForm(form);
    }

    public Page doLoginErr(WebForm form, Module module) {
        // Because the counter includes every check since doInit, a failure on the 51st check gets
        // the maximum-attempts message.
        if (loginTimes > 50) {
            return this.doAccessDenied(form, module);
        }
        return this.doLogin(form, module);
    }

    public Page doAccessDenied(WebForm form, Module module) {
        this.addError("msg", I18n.get("maxLoginLimt"));
        return this.pageForExtForm(form);
    }

    /**
     * Checks run in order: old password present, new password present, MD5 of the old password
     * equals the stored one, confirmation equals the new password. Only the first failing rule
     * adds an error. With no errors the service changes the password and the user is logged out.
     * With no user in UserContext nothing is checked.
     */
    public Page doChangePasssword(WebForm form, Module module) {
        String newPSW = CommUtil.null2String(form.get("password"));
        String rnewPSW = CommUtil.null2String(form.get("password1"));
        String oldPSW = CommUtil.null2String(form.get("oldPassword"));
        User u = UserContext.getUser();

        if (u != null) {
            if ("".equals(oldPSW))
                this.addError("oldPassword", "旧密码不能为空");
            else if ("".equals(newPSW))
                this.addError("password", "新密码不能为空");
            else if (!(u.getPassword()).equals(MD5.encode(oldPSW)))
                this.addError("oldPassword", "你的旧密码不正确");
            else if (!(newPSW).equals(rnewPSW))
                this.addError("password1", "确认密码不正确");
            if (!this.hasErrors()) {
                userService.changePSW(u.getId(), newPSW);
                // Removes the user from UserContext; the home page it returns is discarded and the
                // form page is returned.
                this.doLogout(form, module);
            }
        }
        return this.pageForExtForm(form);
    }

    public Page doLogout(WebForm form, Module module) {
        UserContext.removeUser();
        return new Page("homePage", Html.getInstance().url("/"), "html");
    }

    public final void setUserService(IUserService userService) {
        this.userService = userService;
    }

    public void setForwardService(LoginForward forwardService) {
        this.forwardService = forwardService;
    }
}
