/*
 * Drives the userManage, user, role, permission and login modules through mock HTTP calls and
 * checks the pages, redirects and JSON they answer, along with the user and security services
 * behind them. The helpers wrap these calls: um and page give the redirect target or else the body
 * text, id and role read database ids back by name, signsIn tries a login and then logs out, and
 * names and error pick fields out of JSON answers. Most tests save users first, and the later
 * steps rely on those rows.
 */
package com.lanlerex.security;

import static org.junit.Assert.*;

import com.lanlerex.AppTestSupport;
import com.lanlerex.security.service.*;
import com.pelrodor.web.Globals;

import java.util.*;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

public class UserManageTest extends AppTestSupport {
	private static final String LIST = "/userManage.ejf?cmd=listSU";

	private String save(String name, String trueName, String im, String repassword) throws Exception {
		// The password is fixed at "pw" and only repassword varies, so a mismatch can be tested by
		// passing anything else.
		return um("saveSU", "name", name, "trueName", trueName, "im", im, "password", "pw", "repassword", repassword);
	}

	private String page(String module, String cmd, String... params) throws Exception {
		MockHttpServletResponse res = call(module, cmd, params);
		// A successful command redirects, so comparing with LIST checks that path, while a
		// rejected form answers its page, whose text then carries the error messages.
		return res.getRedirectedUrl() != null ? res.getRedirectedUrl() : res.getContentAsString();
	}

	private String um(String cmd, String... params) throws Exception {
		return page("userManage", cmd, params);
	}

	private String id(String user) {
		return "" + bean(IUserService.class).getUserByName(user).getId();
	}

	private String role(String name) throws Exception {
		call("role", "save", "name", name);
		// The role is created through the role module, and its id is then read back by name for
		// use as a form value.
		return "" + bean(ISecurityService.class).getRoleByName(name).getId();
	}

	private boolean signsIn(String name, String password) throws Exception {
		// Only a redirect to /manage.ejf counts as a sign-in, so an error page or any other target
		// gives false.
		boolean ok = "/manage.ejf".equals(signIn(name, password).getRedirectedUrl());
		// Logs out after every try so that one check does not carry a session into the next.
		call("login", "logout");
		return ok;
	}

	private String names(String cmd, String id) throws Exception {
		String s = "";
		// Each entry of the JSON result list adds its name and a comma, so two roles give
		// "System_Audit,System_Manager," and an empty list gives "".
		for (Object r : (List) callJson("userManage", cmd, "id", id).get("result"))
			s += ((Map) r).get("name") + ",";
		return s;
	}

	private Object error(String key, String... params) throws Exception {
		// Reads one key of the errors map of a changePSW answer, which gives null when that field
		// has no error.
		return ((Map) callJson("userManage", "changePSW", params).get("errors")).get(key);
	}

	@Test
	public void saveSUStoresTheUserAndListsIt() throws Exception {
		// The role exists before amy is saved because the last assertion expects the new user to
		// carry exactly this role.
		role("SystemUser");
		assertTrue(um("addSU").contains("cmd=saveSU"));
		assertEquals(LIST, save("amy", "Amy", "", "pw"));
		String list = um("listSU");
		// 正常 ("normal") is the status of a user who is not locked, and 锁定 ("locked") shows after
		// lockSU.
		assertTrue(list.contains("amy") && list.contains("Amy") && list.contains("正常"));
		assertTrue(signsIn("amy", "pw"));
		assertEquals("SystemUser,", names("loadRole", id("amy")));
	}

	@Test
	public void saveSUAnswersItsErrorsOnTheForm() throws Exception {
		save("amy", "Amy", "", "pw");
		// A trueName of a single space is treated as empty.
		assertTrue(save("bob", " ", "", "pw").contains("真实姓名不能为空"));
		// This im text has 31 characters, one over the 30-character limit.
		assertTrue(save("bob", "Bob", "1234567890123456789012345678901", "pw").contains("即时通讯长度不能超过30"));
		// The name alone decides the duplicate, because the trueName differs here.
		assertTrue(save("amy", "Amy2", "", "pw").contains("用户名已存在"));
		assertTrue(save("bob", "Bob", "", "other").contains("确认密码不正确"));
	}

	@Test
	public void listEditUpdateLockAndDelete() throws Exception {
		save("amy", "Amy", "", "pw");
		save("bob", "Bob", "", "pw");
		// queryName "am" matches part of a name, so amy is listed and bob is not.
		String list = um("listSU", "queryName", "am");
		assertTrue(list.contains("amy") && !list.contains("bob"));
		String edit = um("editSU", "id", id("amy"));
		assertTrue(edit.contains("cmd=updateSU") && edit.contains("value=\"Amy\"") && edit.contains("value=\"amy\""));
		// An unknown id redirects to the list instead of opening an empty form.
		assertEquals(LIST, um("editSU", "id", "999"));
		assertEquals(LIST, um("updateSU", "id", id("amy"), "name", "amy", "trueName", "Amy Lee"));
		assertTrue(um("updateSU", "id", id("amy"), "name", "amy", "trueName", "").contains("真实姓名不能为空"));
		assertTrue(um("listSU").contains("Amy Lee"));
		// lockSU toggles: the first call locks amy and blocks sign-in, and the second call unlocks
		// her.
		um("lockSU", "ids", id("amy"));
		assertTrue(um("listSU", "queryName", "amy").contains("锁定"));
		assertFalse(signsIn("amy", "pw"));
		um("lockSU", "ids", id("amy"));
		assertTrue(signsIn("amy", "pw"));
		IUserService users = bean(IUserService.class);
		List<java.io.Serializable> bob = List.of(Long.valueOf(id("bob")));
		// The direct service call is expected to answer true on each of two calls in a row.
		assertTrue(users.batchLockUsers(bob) && users.batchLockUsers(bob));
		// delSU takes a comma-separated id list, so both users go in one call.
		String del = um("delSU", "ids", id("amy") + "," + id("bob"));
		assertTrue(del.contains("删除成功") && !del.contains("amy") && !del.contains("bob"));
		assertFalse(signsIn("bob", "pw"));
		save("cid", "Cid", "", "pw");
		// The direct service call runs in its own transaction because it bypasses a request and so
		// the dispatcher's transaction.
		new TransactionTemplate(bean(PlatformTransactionManager.class)).executeWithoutResult(s -> assertTrue(users.batchDelUsers(List.of(Long.valueOf(id("cid"))))));
		assertFalse(um("listSU").contains("cid"));
	}

	@Test
	public void passwordChangeAndInitialPassword() throws Exception {
		save("amy", "Amy", "", "pw");
		String id = id("amy");
		assertTrue(um("changePSWEdit", "id", id).contains("cmd=changePSW"));
		// Missing fields are reported under oldPSW and newPSW, a wrong old password under oldPSW,
		// and a confirmation mismatch under rnewPSW.
		assertEquals("旧密码不能为空", error("oldPSW", "id", id, "password", "n"));
		assertEquals("新密码不能为空", error("newPSW", "id", id, "oldPassword", "pw"));
		assertEquals("你的旧密码不正确", error("oldPSW", "id", id, "oldPassword", "x", "password", "n"));
		assertEquals("确认密码不正确", error("rnewPSW", "id", id, "oldPassword", "pw", "password", "n", "password1", "m"));
		assertEquals(true, callJson("userManage", "changePSW", "id", id, "oldPassword", "pw", "password", "n", "password1", "n").get("success"));
		assertTrue(signsIn("amy", "n") && !signsIn("amy", "pw"));
		assertEquals(true, callJson("userManage", "initializePassword", "id", id).get("success"));
		// initializePassword resets the password to "000000".
		assertTrue(signsIn("amy", "000000"));
	}

	@Test
	public void rolesAndPermissionsOfAUser() throws Exception {
		save("amy", "Amy", "", "pw");
		String id = id("amy"), plain = role("Clerk"), sys = role("System_Audit"), manager = role("System_Manager");
		call("permission", "save", "name", "p.read");
		String perm = "" + bean(ISecurityService.class).getPermissionByName("p.read").getId();
		String show = um("showRolePermission", "id", id);
		assertTrue(show.contains("系统用户") && show.contains("amy") && show.contains("System_Audit") && show.contains("p.read"));
		// Of Clerk and System_Audit, only Clerk is expected to remain.
		assertEquals(LIST, um("updateRolePermission", "id", id, "roles", plain + "," + sys, "permissions", perm));
		assertEquals("p.read,", names("loadPermission", id));
		assertEquals("Clerk,", names("loadRole", id));
		um("updateRolePermission", "id", id, "roles", sys + "," + manager);
		assertEquals("System_Audit,System_Manager,", names("loadRole", id));
		// With no permissions passed, the user is expected to have none left, so loadPermission
		// answers an empty JSON object.
		assertEquals("{}", um("loadPermission", "id", id));
	}

	@Test
	public void registerPageAndUserNameCheck() throws Exception {
		String page = page("user", "registerPU");
		// The register page must carry the session token as a field value.
		assertTrue(page.contains("value=\"" + session.getAttribute(Globals.TOKEN) + "\""));
		save("amy", "Amy", "", "pw");
		// checkUserName answers "true" for a name already taken; trim drops the whitespace around
		// the rendered answer.
		assertEquals("true", page("user", "checkUserName", "userName", "amy").trim());
		assertEquals("false", page("user", "checkUserName", "userName", "bob").trim());
	}
}
