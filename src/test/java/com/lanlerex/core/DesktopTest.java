/*
 * Drives the manage desktop, the personality settings and the per-user saved queries through real
 * requests. The desktop shows 系统初始化 until a user exists, and after sign-in shows the user's names
 * and portal mode. Personality commands save, load, change and reset settings, and resetDesktop
 * falls back to a default personality saved with a null user. Saved queries are listed, updated
 * and removed only for the user who saved them.
 */
package com.lanlerex.core;

import static org.junit.Assert.*;

import com.lanlerex.AppTestSupport;
import com.lanlerex.core.domain.Personality;
import com.lanlerex.core.service.IPersonalityService;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

public class DesktopTest extends AppTestSupport {
	private String desktop() throws Exception {
		MockHttpServletRequest req = request("/manage.ejf");
		req.addHeader("User-Agent", "Mozilla/5.0 Firefox/100");
		return send(req).getContentAsString();
	}

	private void user(String name) throws Exception {
		// Every user gets password "p" and true name "T" + name, so u1 becomes Tu1, which the
		// desktop shows as "u1（Tu1）".
		call("userManage", "saveSU", "name", name, "trueName", "T" + name, "password", "p", "repassword", "p");
	}

	private Map personality() throws Exception {
		return callJson("manage", "loadPersonality");
	}

	@Test
	public void desktopShowsSetupUserThenSignedInUserAndPersonality() throws Exception {
		// Before any user exists the desktop shows 系统初始化; once the first user is saved it is gone.
		assertTrue(desktop().contains("系统初始化"));
		user("u1");
		assertFalse(desktop().contains("系统初始化"));
		signIn("u1", "p");
		assertEquals(true, callJson("manage", "savePersonality", "portalMode", "2", "lang", "zh-CN").get("success"));
		String page = desktop();
		assertTrue(page, page.contains("u1（Tu1）") && page.contains("当前时间：") && page.contains("桌面模式：2"));
		assertTrue(call("manage", "loadMenu").getContentAsString().contains("系统用户管理"));
	}

	@Test
	public void personalitySaveLoadChangeResetAndSignInAnswer() throws Exception {
		user("u1");
		signIn("u1", "p");
		MockHttpServletRequest req = request("/manage.ejf", "cmd", "savePersonality", "portalMode", "1", "portals", "a");
		// Two values for commonFunction send the parameter twice; the load answer joins them as
		// "f1,f2".
		req.addParameter("commonFunction", "f1", "f2");
		send(req);
		assertEquals("f1,f2", personality().get("commonFunctions"));
		// A second save replaces the fields it names rather than adding to them: commonFunctions
		// becomes just "f3".
		call("manage", "savePersonality", "portalMode", "3", "lang", "en", "portals", "b", "commonFunction", "f3");
		Map p = personality();
		assertEquals("f3", p.get("commonFunctions"));
		// portalMode comes back as a JSON number, so Jackson gives Integer 3, not the text "3".
		assertEquals(3, p.get("portalMode"));
		call("manage", "changePortalMode", "portalMode", "4");
		assertEquals(4, personality().get("portalMode"));
		call("manage", "resetDesktop");
		// With no default personality saved yet, resetDesktop leaves portals null.
		assertNull(personality().get("portals"));
		// The service is called in a transaction because it is used here outside any request;
		// passing a null user saves d as the default that the next resetDesktop applies.
		new TransactionTemplate(bean(PlatformTransactionManager.class)).executeWithoutResult(s -> {
			Personality d = new Personality();
			d.setPortals("default");
			bean(IPersonalityService.class).updatePersonality(null, d);
		});
		call("manage", "resetDesktop");
		assertEquals("default", personality().get("portals"));
		// Puts a known code in the session so checkLogin's randomCode matches it.
		session.setAttribute("rand", "1234");
		Map login = callJson("login", "checkLogin", "j_username", "u1", "j_password", "p", "randomCode", "1234");
		assertEquals(true, login.get("success"));
		// The sign-in answer carries the user's saved personality, whose lang is "en" from the
		// second save above.
		assertEquals("en", ((Map) login.get("personality")).get("lang"));
		call("manage", "resetPersonality");
		// resetPersonality removes all settings, so the load answers an empty object.
		assertTrue(personality().isEmpty());
		call("manage", "changePortalMode", "portalMode", "5");
		assertEquals(5, personality().get("portalMode"));
		call("manage", "resetPersonality");
		call("manage", "resetDesktop");
		// Even after resetPersonality, resetDesktop again applies the default's portals.
		assertEquals("default", personality().get("portals"));
	}

	private List queries() throws Exception {
		// Ordered by id, so index 0 is the oldest query of the signed-in user.
		return (List) callJson("userQueryObject", "list", "queryObjectName", "q", "orderBy", "id").get("result");
	}

	private Map save(String content, String title) throws Exception {
		return callJson("userQueryObject", "save", "objName", "q", "content", content, "title", title);
	}

	private String id(int i) throws Exception {
		return ((Map) queries().get(i)).get("id").toString();
	}

	@Test
	public void savedQueriesBelongToTheUser() throws Exception {
		user("u1");
		user("u2");
		signIn("u2", "p");
		save("c1", "other");
		String other = id(0);
		call("login", "logout");
		signIn("u1", "p");
		assertEquals(true, save("c1", "t1").get("success"));
		// Saving the same content under another title is refused, and the message names the title
		// already used, [t1].
		Map dup = save("c1", "t9");
		assertEquals(false, dup.get("success"));
		assertTrue(((Map) dup.get("errors")).get("msg").toString().contains("[t1]"));
		save("c2", "t2");
		save("c3", "t3");
		assertEquals(3, queries().size());
		call("userQueryObject", "update", "id", id(0), "title", "t1b");
		assertEquals("t1b", ((Map) queries().get(0)).get("title"));
		call("userQueryObject", "remove", "id", id(0));
		// ids takes a comma list; here it names the two queries left after the first removal.
		call("userQueryObject", "remove", "ids", id(0) + "," + id(1));
		assertTrue(queries().isEmpty());
		// u1 cannot update u2's query, and the remove call that follows has no effect, as u2's
		// list shows at the end.
		assertEquals(false, callJson("userQueryObject", "update", "id", other, "title", "x").get("success"));
		call("userQueryObject", "remove", "ids", other);
		call("login", "logout");
		signIn("u2", "p");
		assertEquals("other", ((Map) queries().get(0)).get("title"));
	}
}
