/*
 * Covers the sign-in paths: the code-checked JSON checkLogin, the form post to
 * /j_acegi_security_check and checkLogin sent to the desktop page, plus logout, online-user
 * tracking, the one-place-only login option and password changes. code() loads the login page,
 * requests /randomCode and reads the code the server left in the session attribute "rand", so
 * every login() fetches a fresh code first. Tests replace the shared session field to act as a
 * second browser and restore it afterwards.
 */
package com.lanlerex.security;

import static org.junit.Assert.*;

import com.lanlerex.AppTestSupport;
import com.lanlerex.security.domain.Permission;
import com.lanlerex.security.domain.Resource;
import com.lanlerex.security.domain.ResourceType;
import com.lanlerex.security.service.ISecurityService;
import com.lanlerex.security.service.IUserService;
import com.lanlerex.security.service.impl.UserServiceImpl;
import com.pelrodor.web.Globals;

import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpSessionEvent;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.util.AopTestUtils;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

public class LoginTest extends AppTestSupport {
	/**
	 * Expected server messages plus the redirect target after a refused form sign-in.
	 */
	static final String FAILED = "登录失败，请检查用户名和密码", BADPSW = "密码错误", INIT = "/login.ejf?cmd=init";

	private void user(String name, String canChange) throws Exception {
		call("userManage", "saveSU", "name", name, "trueName", "T" + name, "password", "p", "repassword", "p", "enableChangePassword", canChange);
	}

	/**
	 * The login page must mention randomCode before the code image is requested; requesting it
	 * stores the code under "rand".
	 */
	private String code() throws Exception {
		assertTrue(call("login", "init").getContentAsString().contains("randomCode"));
		MockHttpServletRequest req = request("/randomCode");
		req.setMethod("GET");
		send(req);
		return (String) session.getAttribute("rand");
	}

	private Map login(String name, String pwd) throws Exception {
		return callJson("login", "checkLogin", "j_username", name, "j_password", pwd, "randomCode", code());
	}

	/**
	 * Sends checkLogin for u1 with a chosen remote address, so tests can sign in from different
	 * IPs.
	 */
	private Map at(String ip) throws Exception {
		MockHttpServletRequest req = request("/login.ejf", "cmd", "checkLogin", "j_username", "u1", "j_password", "p", "randomCode", code());
		req.setRemoteAddr(ip);
		return json(send(req));
	}

	private Object msg(Map answer) {
		return ((Map) answer.get("errors")).get("msg");
	}

	private String page(String path, String... p) throws Exception {
		MockHttpServletRequest req = request(path, p);
		req.addHeader("User-Agent", "Firefox");
		return send(req).getContentAsString();
	}

	/**
	 * Posts u1's credentials with a Referer header and returns where the server redirects, signing
	 * out so the next call starts fresh.
	 */
	private String referer(String url) throws Exception {
		MockHttpServletRequest req = request("/j_acegi_security_check", "j_username", "u1", "j_password", "p");
		req.addHeader("Referer", url);
		String to = send(req).getRedirectedUrl();
		call("login", "logout");
		return to;
	}

	@Test
	public void codeSignInAnswersTheUserAndLogoutLeadsHome() throws Exception {
		user("u1", "true");
		Map ok = login("u1", "p");
		assertEquals("u1", ok.get("name"));
		// The saved language is applied on the next sign-in: the session locale becomes en_US
		// after logging in again.
		assertEquals(true, callJson("manage", "savePersonality", "lang", "en-US").get("success"));
		assertEquals("/", call("login", "logout").getRedirectedUrl());
		// After logout the success check fails with the sign-in failure message.
		assertEquals(FAILED, msg(callJson("login", "loginSuccess")));
		assertEquals(ok.get("id"), login("u1", "p").get("id"));
		assertEquals(new Locale("en", "US"), session.getAttribute(Globals.LOCALE_SESSION));
		// With html=1 the sign-in redirects to the desktop instead of answering JSON.
		assertEquals("/manage.ejf", call("login", "checkLogin", "j_username", "u1", "j_password", "p", "randomCode", code(), "html", "1").getRedirectedUrl());
	}

	@Test
	public void codeSignInRefusesBadTriesThenDeniesAll() throws Exception {
		user("u1", "true");
		call("userManage", "lockSU", "ids", login("u1", "p").get("id").toString());
		call("login", "logout");
		// The code is checked before the user, the unknown name before the password, and a wrong
		// password is reported even for a locked user; only the right password reaches the lock
		// message.
		assertEquals("Incorrect verification code", msg(callJson("login", "checkLogin", "j_username", "u1", "j_password", "p", "randomCode", "x")));
		assertEquals("用户名不存在", msg(login("nobody", "p")));
		assertEquals(BADPSW, msg(login("u1", "q")));
		assertEquals("该用户已被锁定", msg(login("u1", "p")));
		assertEquals(BADPSW, msg(callJson("login", "checkLogin", "j_username", "u1", "j_password", "q", "randomCode", code(), "html", "1")));
		// One code is reused: the first try still reaches the password check, the next 49 are
		// rejected as a wrong code, and the 51st is refused for too many tries, while a fresh code
		// again reaches the password check.
		String rand = code();
		assertEquals(BADPSW, msg(callJson("login", "checkLogin", "j_username", "u1", "j_password", "q", "randomCode", rand)));
		Object last = null;
		for (int i = 1; i < 50; i++)
			last = msg(callJson("login", "checkLogin", "j_username", "u1", "j_password", "q", "randomCode", rand));
		assertEquals("Incorrect verification code", last);
		assertEquals("登录次数过多，请稍后再试", msg(callJson("login", "checkLogin", "j_username", "u1", "j_password", "q", "randomCode", rand)));
		assertEquals(BADPSW, msg(login("u1", "q")));
	}

	@Test
	public void acegiSignInShowsTheUserOnTheDesktop() throws Exception {
		user("u1", "true");
		assertEquals("/manage.ejf", signIn("u1", "p").getRedirectedUrl());
		assertTrue(page("/manage.ejf").contains("Tu1"));
	}

	@Test
	public void acegiSignInGoesBackAndRefusesBadUsers() throws Exception {
		user("u1", "true");
		user("u2", "true");
		call("userManage", "lockSU", "ids", login("u2", "p").get("id").toString());
		call("login", "logout");
		UserContext.ACEGI = true;
		// Wrong password, unknown name and locked user all redirect back to the login page.
		assertEquals(INIT, signIn("u1", "q").getRedirectedUrl());
		assertEquals(INIT, signIn("nobody", "p").getRedirectedUrl());
		assertEquals(INIT, signIn("u2", "p").getRedirectedUrl());
		// Same-site referers, whether a path or an absolute localhost URL, are followed; the login
		// page itself and another host both fall back to /manage.ejf.
		assertEquals("/systemMenu.ejf", referer("/systemMenu.ejf"));
		assertEquals("http://localhost/role.ejf", referer("http://localhost/role.ejf"));
		assertEquals("/manage.ejf", referer("/login.ejf?cmd=init"));
		assertEquals("/manage.ejf", referer("http://evil.example/x"));
		new TransactionTemplate(bean(PlatformTransactionManager.class)).executeWithoutResult(t -> {
			Resource r = new Resource();
			r.setResStr("/role.ejf");
			r.setType(ResourceType.URL);
			// addResource links both sides, so the new permission can be read back from the
			// resource and saved.
			new Permission().addResource(r);
			bean(ISecurityService.class).addResource(r);
			bean(ISecurityService.class).addPermission(r.getPermissions().get(0));
		});
		// An anonymous hit on the now-guarded URL is remembered, and the next sign-in redirects
		// back to it.
		send(request("/role.ejf"));
		assertEquals("http://localhost/role.ejf", signIn("u1", "p").getRedirectedUrl());
	}

	@Test
	public void desktopSignInShowsTheDesktop() throws Exception {
		user("u1", "true");
		// checkLogin sent to the desktop page shows the error in the page on a bad password and
		// the desktop with the user's true name on success.
		assertTrue(page("/manage.ejf", "cmd", "checkLogin", "j_username", "u1", "j_password", "q").contains(BADPSW));
		assertTrue(page("/manage.ejf", "cmd", "checkLogin", "j_username", "u1", "j_password", "p").contains("Tu1"));
	}

	@Test
	public void onlineUsersComeAndGo() throws Exception {
		OnlineUserManage online = OnlineUserManage.getInstance();
		user("u1", "true");
		signIn("u1", "p");
		assertTrue(online.isOnline("u1"));
		MockHttpSession first = session;
		session = new MockHttpSession();
		// A second browser cannot sign in while u1 is online in the first.
		assertEquals(INIT, signIn("u1", "p").getRedirectedUrl());
		session = first;
		call("login", "logout");
		assertFalse(online.isOnline("u1"));
		assertEquals("/manage.ejf", signIn("u1", "p").getRedirectedUrl());
		// Destroying the session through the listener takes the user offline just as logout does.
		new OnlineUserManage.SessionListener().sessionDestroyed(new HttpSessionEvent(session));
		assertFalse(online.isOnline("u1"));
		session = new MockHttpSession();
		login("u1", "p");
		assertTrue(online.isOnline("u1"));
		new OnlineUserManage.SessionListener().sessionDestroyed(new HttpSessionEvent(session));
		assertFalse(online.isOnline("u1"));
		// The desktop sign-in path also marks the user online.
		page("/manage.ejf", "cmd", "checkLogin", "j_username", "u1", "j_password", "p");
		assertTrue(online.isOnline("u1"));
	}

	@Test
	public void secondSignInElsewhereIsRefusedWhenTheWiringSaysSo() throws Exception {
		// The flag is set on the implementation behind the Spring proxy, and reset in finally
		// because the bean is shared.
		UserServiceImpl target = AopTestUtils.getTargetObject(bean(IUserService.class));
		target.setLoginAtSameTime(true);
		try {
			user("u1", "true");
			MockHttpSession first = session;
			assertEquals(true, at("10.0.0.1").get("success"));
			session = new MockHttpSession();
			// With the option on, a second session from another address is refused, while the
			// first address may sign in again.
			assertEquals("该帐号已在另外一个地方登录", msg(at("10.0.0.2")));
			assertEquals(true, at("10.0.0.1").get("success"));
			call("login", "logout");
			session = first;
		} finally {
			target.setLoginAtSameTime(false);
		}
	}

	@Test
	public void ownPasswordChanges() throws Exception {
		user("u1", "true");
		user("u2", "false");
		login("u1", "p");
		// Each row holds old password, new password, repeat and the field expected to carry the
		// error: empty old, empty new, wrong old and a repeat that differs.
		String[][] bad = { { "", "n", "n", "oldPassword" }, { "p", "", "", "password" }, { "q", "n", "n", "oldPassword" }, { "p", "n", "m", "password1" } };
		for (String[] b : bad)
			assertNotNull(((Map) callJson("login", "changePasssword", "oldPassword", b[0], "password", b[1], "password1", b[2]).get("errors")).get(b[3]));
		assertEquals(true, callJson("login", "changePasssword", "oldPassword", "p", "password", "n", "password1", "n").get("success"));
		// A successful change ends the signed-in state, and the old password stops working.
		assertEquals(FAILED, msg(callJson("login", "loginSuccess")));
		assertEquals(BADPSW, msg(login("u1", "p")));
		login("u1", "n");
		// The user module offers a second change path, which rejects a wrong old password.
		assertTrue(call("user", "changePassword").getContentAsString().contains("newPSW"));
		assertTrue(call("user", "saveChangePSW", "oldPSW", "x", "newPSW", "m").getContentAsString().contains("密码不正确"));
		assertTrue(call("user", "saveChangePSW", "oldPSW", "n", "newPSW", "m").getContentAsString().contains("修改成功"));
		call("login", "logout");
		assertEquals(true, login("u1", "m").get("success"));
		call("login", "logout");
		login("u2", "p");
		// u2 was created with enableChangePassword false, so this change has no effect and "p"
		// still signs in.
		call("user", "saveChangePSW", "oldPSW", "p", "newPSW", "m");
		call("login", "logout");
		assertEquals(true, login("u2", "p").get("success"));
	}
}
