/*
 * Exercises the system menu module end to end, mostly by sending "systemMenu" commands and reading
 * their JSON replies; one test calls ISystemMenuService directly inside a transaction. Helpers
 * create menus, permissions, roles and users through the same command interface, then find the
 * generated ids by listing a module and matching one field, so each lookup depends on the save
 * before it having succeeded. Tree replies are flattened by tree() into strings such as "T(C1 C3)"
 * and plain lists by names() into space-separated values, which keeps every assertion a single
 * string comparison.
 */
package com.lanlerex.core;

import static org.junit.Assert.*;

import com.lanlerex.AppTestSupport;
import com.lanlerex.core.domain.SystemMenu;
import com.lanlerex.core.service.ISystemMenuService;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.transaction.PlatformTransactionManager;

public class SystemMenuTest extends AppTestSupport {
	@Test
	public void saveThenListAnswersTheMenu() throws Exception {
		Map saved = callJson("systemMenu", "save", "sn", "m1", "title", "菜单一");
		assertEquals(true, saved.get("success"));
		Map list = callJson("systemMenu", "list");
		List result = (List) list.get("result");
		// Exactly one row is expected, so the test relies on no other menu existing when it
		// starts.
		assertEquals(1, result.size());
		assertEquals("m1", ((Map) result.get(0)).get("sn"));
	}

	@Test
	public void newMenuGetsNextSequenceUnderItsParent() {
		final ISystemMenuService service = bean(ISystemMenuService.class);
		// Both children are added in one transaction with the same parent, and sequences count per
		// parent: a is the first child of top and gets 1, b the second and gets 2.
		new TransactionTemplate(bean(PlatformTransactionManager.class)).executeWithoutResult(s -> {
			SystemMenu top = menu(service, "top", null);
			SystemMenu a = menu(service, "a", top);
			SystemMenu b = menu(service, "b", top);
			assertEquals(Integer.valueOf(1), a.getSequence());
			assertEquals(Integer.valueOf(2), b.getSequence());
		});
	}

	@Test
	public void saveRefusesAMissingOrLongSn() throws Exception {
		// A missing sn is reported in the errors map under the field name, and a 33-character sn
		// is refused too; the empty list afterwards shows neither failed save stored a row.
		assertEquals("sn不能为空", ((Map) callJson("systemMenu", "save", "title", "X").get("errors")).get("sn"));
		assertNotNull(((Map) callJson("systemMenu", "save", "sn", "123456789012345678901234567890123").get("errors")).get("sn"));
		assertEquals(0, ((List) callJson("systemMenu", "list").get("result")).size());
	}

	@Test
	public void menuTreeIsReorderedMovedAndShownAsTrees() throws Exception {
		// An empty parent makes a root menu, so a and b are roots, a1 and a2 sit under a and a11
		// under a1.
		String a = menu("a", ""), b = menu("b", ""), a1 = menu("a1", a), a2 = menu("a2", a), a11 = menu("a11", a1);
		assertEquals("a b", sns(""));
		assertEquals("a1 a2", sns(a));
		// Sequence 1 with down=true trades the first child of a with the second, turning "a1 a2"
		// into "a2 a1".
		assertEquals(true, callJson("systemMenu", "swapSequence", "sq", "1", "down", "true", "parentId", a).get("success"));
		assertEquals("a2 a1", sns(a));
		// Sequence 2 is already the last of a's two children, so moving it down is refused with
		// the error message.
		assertEquals("参数不正确！", ((Map) callJson("systemMenu", "swapSequence", "sq", "2", "down", "true", "parentId", a).get("errors")).get("msg"));
		// With no parentId and no down flag, root sequence 2 trades places with the one above it,
		// so the roots read "b a".
		callJson("systemMenu", "swapSequence", "sq", "2");
		assertEquals("b a", sns(""));
		assertEquals("操作成功!", callJson("systemMenu", "move", "currentId", a2, "moveTo", b).get("msg"));
		assertEquals("a2", sns(b));
		// The full tree puts every node id behind the "m" prefix, which is why a's node is matched
		// as "m" + a; its checked flag stays false even though checked=1 was sent.
		List<Map> tree = list("getTree", "prefix", "m", "checked", "1", "all", "true");
		assertEquals("B(A2) A(A1(A11))", tree(tree));
		assertEquals("m" + a, tree.get(1).get("id"));
		assertEquals(false, tree.get(1).get("checked"));
		// Passing a prefixed id answers only that node's children; A1 is not a leaf because A11
		// hangs under it.
		tree = list("getTree", "id", "m" + a, "prefix", "m");
		assertEquals("A1", tree(tree));
		assertEquals(false, tree.get(0).get("leaf"));
		tree = list("getMenuTree", "id", a1);
		assertEquals(a11 + true, tree.get(0).get("id") + "" + tree.get(0).get("isTypes"));
		assertEquals("B A", tree(list("getMenuTree")));
		String xml = call("systemMenu", "getMenu").getContentAsString();
		// The XML must show b's node with its sn attribute wrapping a2's node, and a's node
		// somewhere after it.
		assertTrue(xml, xml.matches("(?s).*<node id=\"" + b + "\" sn=\"b\" text=\"B\">\\s*<node id=\"" + a2 + "\" text=\"A2\"/>.*<node id=\"" + a + "\".*"));
	}

	@Test
	public void userMenuTreeShowsWhatRolesAndExtraPermissionsReach() throws Exception {
		// u1 reaches p1 through role r1, u2 holds p3 as an extra permission and u3 has no roles;
		// c1 needs p1 or p2, c2 needs p3 and c3 needs nothing.
		String p1 = permission("p1"), p2 = permission("p2"), p3 = permission("p3");
		role("r1", p1);
		role("r2", p2);
		user("u1", "roles", id("role", "name", "r1"));
		user("u2", "permissions", p3);
		user("u3", "roles", "");
		String t = menu("t", ""), c1 = menu("c1", t, "permissions", p1 + "," + p2);
		menu("c2", t, "permissions", p3);
		menu("c3", t);
		assertEquals("p1 p2", names(list("loadPermissions", "systemMenuId", c1), "name"));
		// roles(t) reads theRoles of t's first child, c1, which lists the roles holding c1's
		// permissions.
		assertEquals("R1 R2", names(roles(t), "title"));
		// Each user sees only the children their permissions reach plus c3, which has no
		// permissions: u1 gets C1, u2 gets C2 and u3 only C3.
		String[] seen = { "T(C1 C3)", "T(C2 C3)", "T(C3)" };
		for (int i = 0; i < 3; i++) {
			signIn("u" + (i + 1), "p");
			assertEquals(seen[i], tree(list("getUserMenuTree", "all", "true")));
			// Signing out between users keeps each pass from seeing the previous user's session.
			call("login", "logout");
		}
		signIn("u1", "p");
		// Without all=true only the top level is answered; asking by id then gives t's children.
		assertEquals("T", tree(list("getUserMenuTree")));
		assertEquals("C1 C3", tree(list("getUserMenuTree", "id", t)));
		// Once c1 needs only p2, R1 no longer reaches it and only R2 is listed.
		callJson("systemMenu", "update", "id", c1, "permissions", p2);
		assertEquals("R2", names(roles(t), "title"));
	}

	@Test
	public void updateReachesTheItemsAndRemoveTakesThemKeepingTheRoles() throws Exception {
		String p1 = permission("p1");
		role("r1", p1);
		user("u1", "roles", id("role", "name", "r1"));
		String t = menu("t", ""), c = menu("c", t, "permissions", p1);
		callJson("systemMenuTemplate", "save", "title", "T", "createBySystem", "true");
		// The template item is found by title inside the template, and it is what the menu update
		// must reach.
		String tt = id("systemMenuTemplate", "title", "T"), ti = id("systemMenuTemplateItem", "title", "T", "template", tt);
		assertEquals("修改成功", callJson("systemMenu", "update", "id", c, "appClass", "App", "otherScripts", "s.js", "params", "x=1").get("msg"));
		Map item = (Map) ((List) callJson("systemMenuTemplateItem", "list", "parentId", ti).get("result")).get(0);
		// The appClass, otherScripts and params given to the menu update show up on the template
		// item.
		assertEquals("App s.js x=1", item.get("appClass") + " " + item.get("otherScripts") + " " + item.get("params"));
		assertEquals(true, callJson("systemMenu", "remove", "id", c).get("success"));
		// Removing c leaves t without children and also deletes the template item, while role r1
		// survives.
		assertEquals("", sns(t));
		assertEquals(0, ((List) callJson("systemMenuTemplateItem", "list", "parentId", ti).get("result")).size());
		assertNotNull(id("role", "name", "r1"));
	}

	/**
	 * Bypasses the command layer so the sequence that addSystemMenu assigns can be read straight
	 * from the entity.
	 */
	private SystemMenu menu(ISystemMenuService service, String sn, SystemMenu parent) {
		SystemMenu m = new SystemMenu();
		m.setSn(sn);
		m.setParent(parent);
		service.addSystemMenu(m);
		return m;
	}

	private String menu(String sn, String parent, String... p) throws Exception {
		// The title is the upper-cased sn, which is what tree() prints; when no extra pair is
		// given, a dummy key "x" with an empty value keeps the argument list the same length.
		callJson("systemMenu", "save", "sn", sn, "title", sn.toUpperCase(), "parent", parent, p.length > 0 ? p[0] : "x", p.length > 0 ? p[1] : "");
		// The id is found by listing the parent's children, an empty parentId listing the roots.
		return id("systemMenu", "sn", sn, "parentId", parent);
	}

	private String sns(String parentId) throws Exception {
		return names(list("list", "parentId", parentId), "sn");
	}

	private List<Map> list(String cmd, String... params) throws Exception {
		Object o = new com.fasterxml.jackson.databind.ObjectMapper().readValue(call("systemMenu", cmd, params).getContentAsString(), Object.class);
		// Some commands answer a bare JSON array and others a map holding "result"; both come back
		// as the row list.
		return (List<Map>) (o instanceof Map ? ((Map) o).get("result") : o);
	}

	private List<Map> roles(String parentId) throws Exception {
		// Returns the roles attached to the first child listed under parentId.
		return (List<Map>) list("list", "parentId", parentId).get(0).get("theRoles");
	}

	private String names(List<Map> list, String key) {
		String s = "";
		for (Map m : list)
			s += " " + m.get(key);
		return s.trim();
	}

	/**
	 * Recursive rendering: a node with children prints as its text followed by the children in
	 * parentheses, so T over C1 and C3 gives "T(C1 C3)"; a node without children prints its text
	 * alone.
	 */
	static String tree(List<Map> nodes) {
		String s = "";
		for (Map n : nodes)
			s += " " + n.get("text") + (n.get("children") == null ? "" : "(" + tree((List) n.get("children")) + ")");
		return s.trim();
	}

	private String permission(String name) throws Exception {
		callJson("permission", "save", "name", name);
		return id("permission", "name", name);
	}

	private void role(String name, String permissions) throws Exception {
		callJson("role", "save", "name", name, "title", name.toUpperCase(), "permissions", permissions);
	}

	private void user(String name, String key, String ids) throws Exception {
		// Every user gets password "p", which the sign-ins rely on.
		call("userManage", "saveSU", "name", name, "trueName", "U", "password", "p", "repassword", "p");
		// The user's id is read from the listSU HTML by matching a cell of digits right before a
		// cell with the name, then used to set roles or extra permissions under the given key.
		Matcher m = Pattern.compile("<td>(\\d+)</td><td>" + name + "</td>").matcher(call("userManage", "listSU").getContentAsString());
		assertTrue(m.find());
		call("userManage", "updateRolePermission", "id", m.group(1), key, ids);
	}

	/**
	 * Returns the id of the first listed row whose field equals value, as a string, or null when
	 * no row matches.
	 */
	private String id(String module, String field, String value, String... params) throws Exception {
		for (Map m : (List<Map>) callJson(module, "list", params).get("result"))
			if (value.equals(m.get(field)))
				return String.valueOf(m.get("id"));
		return null;
	}
}
