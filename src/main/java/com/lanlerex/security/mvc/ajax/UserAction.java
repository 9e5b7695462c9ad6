/*
 * Provides shared user actions: changing the current user's password, opening a registration page
 * with a token against duplicate submission, and checking whether a user name is taken. The class
 * is abstract, and each subclass supplies the IUserService that the password change and the name
 * check call.
 */
package com.lanlerex.security.mvc.ajax;

import com.pelrodor.container.annonation.Action;
import com.pelrodor.util.CommUtil;
import com.pelrodor.util.MD5;
import com.pelrodor.web.Module;
import com.pelrodor.web.Page;
import com.pelrodor.web.WebForm;
import com.pelrodor.web.core.AbstractPageCmdAction;
import com.lanlerex.security.UserContext;
import com.lanlerex.security.domain.User;
import com.lanlerex.security.service.IUserService;

/**
 * Title: 用户功能的通用管理。
 */
@Action
public abstract class UserAction extends AbstractPageCmdAction {
    public Page doInit(WebForm form, Module module) {
        return null;
    }

    public Page doChangePassword(WebForm form, Module module) {
        return page("changePassword");
    }

    public Page doSaveChangePSW(WebForm form, Module module) {
        String newPSW = CommUtil.null2String(form.get("newPSW"));
        String oldPSW = CommUtil.null2String(form.get("oldPSW"));
        User user = UserContext.getUser();
        // The old password's MD5 encoding is compared with the stored value. A missing user gets
        // the same message as a wrong password.
        if (user == null || !user.getPassword().equals(MD5.encode(oldPSW))) {
            form.addResult("msg", "密码不正确，请重新输入");
        } else {
            user = getUserService().changePSW(user.getId(), newPSW);
            if (user != null) {
                form.addResult("msg", "修改成功");
            } else {
                form.addResult("msg", "修改失败");
            }
        }
        // In every case the reply runs script that goes back two pages in the browser history.
        form.addResult("js", "window.history.go(-2);");
        return new Page("javascript", "classpath:com/pelrodor/core/views/javascript.html");
    }

    /**
     * 注册用户
     */
    public Page doRegisterPU(WebForm form, Module module) {
        super.saveToken(); //保存令牌，防止重复提交
        return module.findPage("registerPU");
    }

    public Page doCheckUserName(WebForm form, Module module) {
        String userName = CommUtil.null2String(form.get("userName"));
        // msg is "true" when the name is already in use and "false" when it is free.
        if (getUserService().hasDupilUserName(userName)) {
            form.addResult("msg", "true");
        } else {
            form.addResult("msg", "false");
        }
        return new Page("blank", "classpath:com/pelrodor/core/views/blank.html");
    }

    /**
     * 由子类提供用户服务接口
     */
    protected abstract IUserService getUserService();
}
