/*
 * Checks menu templates and their items through requests: a template saved with createBySystem
 * copies the menu tree, one saved with sourceId copies another template, and items are saved,
 * listed, updated and removed. Trees come from getTree answers and are compared as text such as
 * "A(A1(A11)) B", where bracketed children follow their parent. Helpers save menus and items and
 * find their ids by listing and matching a field.
 */
package com.lanlerex.core;

import static org.junit.Assert.*;

import com.lanlerex.AppTestSupport;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class MenuTemplateTest extends AppTestSupport {
	@Test
	public void templatesAreBuiltFromMenusCopiedAndRemovedWithTheirItems() throws Exception {
		String a = menu("a", ""), a1 = menu("a1", a);
		menu("a11", a1);
		menu("b", "");
		assertEquals(true, callJson("systemMenuTemplate", "save", "title", "T1", "sequence", "1", "createBySystem", "true").get("success"));
		String t1 = id("systemMenuTemplate", "title", "T1");
		// Each menu's title is its upper-cased code, so menu a shows as A.
		assertEquals("A(A1(A11)) B", tree(t1));
		callJson("systemMenuTemplate", "save", "title", "T2", "sequence", "2", "sourceId", t1);
		String t2 = id("systemMenuTemplate", "title", "T2");
		menu("a12", a1);
		// Menu a12 is saved after T2 was copied from T1, yet T2's tree shows it.
		assertEquals("A(A1(A11 A12)) B", tree(t2));
		callJson("systemMenuTemplate", "update", "id", t2, "title", "T2b", "intro", "i");
		assertEquals("i", callJson("systemMenuTemplate", "view", "id", t2).get("intro"));
		// Removing T1 leaves only T2b in the template tree and no items listed for T1, while T2's
		// items stay.
		assertEquals(true, callJson("systemMenuTemplate", "remove", "id", t1).get("success"));
		assertEquals("T2b", SystemMenuTest.tree(nodes("systemMenuTemplate", "loadTree")));
		assertEquals(0, ((List) callJson("systemMenuTemplateItem", "list", "template", t1).get("result")).size());
		assertEquals("A(A1(A11 A12)) B", tree(t2));
	}

	@Test
	public void itemsAreListedSavedUpdatedAndRemoved() throws Exception {
		callJson("permission", "save", "name", "p1");
		callJson("role", "save", "name", "r1", "title", "R1", "permissions", id("permission", "name", "p1"));
		String c = menu("c", "", "permissions", id("permission", "name", "p1"));
		callJson("systemMenuTemplate", "save", "title", "T");
		String t = id("systemMenuTemplate", "title", "T");
		String i1 = item("I1", t, "");
		item("I2", t, i1, "menu", c);
		String i3 = item("I3", t, i1);
		assertEquals("I1(I2 I3)", tree(t));
		// With prefix "x", node ids carry the prefix and the id "x" + i1 asks for i1's children;
		// node 1 is I3, whose order 3 follows I2's 2.
		List<Map> nodes = nodes("systemMenuTemplateItem", "getTree", "template", t, "id", "x" + i1, "prefix", "x");
		assertEquals("x" + i3, nodes.get(1).get("id"));
		// Without a template the tree's first node has the text 无菜单.
		assertEquals("无菜单", nodes("systemMenuTemplateItem", "getTree").get(0).get("text"));
		assertEquals(true, callJson("systemMenuTemplateItem", "update", "id", i3, "title", "I3b", "menu", c).get("success"));
		List<Map> items = (List<Map>) callJson("systemMenuTemplateItem", "list", "template", t, "parentId", i1).get("result");
		// Both items report role R1: I2 was saved with menu c and I3b was updated with it, and c
		// carries p1, which R1 holds.
		assertEquals("I2 R1 I3b R1", items.get(0).get("title") + " " + role(items.get(0)) + " " + items.get(1).get("title") + " " + role(items.get(1)));
		callJson("systemMenuTemplateItem", "remove", "id", i3);
		assertEquals("I1(I2)", tree(t));
	}

	private String role(Map item) {
		return (String) ((Map) ((List) item.get("theRoles")).get(0)).get("title");
	}

	private String item(String title, String t, String parent, String... more) throws Exception {
		// The order is the title without its first character ("I3" gives "3"); with no extra pair
		// a filler "x" = "" pair keeps the array in pairs.
		String[] p = { "title", title, "sequence", title.substring(1), "template", t, "parent", parent, more.length > 0 ? more[0] : "x", more.length > 0 ? more[1] : "" };
		callJson("systemMenuTemplateItem", "save", p);
		return id("systemMenuTemplateItem", "title", title, "template", t, "parentId", parent);
	}

	private String menu(String sn, String parent, String... more) throws Exception {
		// Same pair building as for items; the title is the upper-cased code.
		String[] p = { "sn", sn, "title", sn.toUpperCase(), "parent", parent, more.length > 0 ? more[0] : "x", more.length > 0 ? more[1] : "" };
		callJson("systemMenu", "save", p);
		return id("systemMenu", "sn", sn, "parentId", parent);
	}

	private String tree(String template) throws Exception {
		return SystemMenuTest.tree(nodes("systemMenuTemplateItem", "getTree", "template", template, "all", "true"));
	}

	private List<Map> nodes(String module, String cmd, String... params) throws Exception {
		// getTree answers a JSON array, so it is read as a List rather than through callJson.
		return new com.fasterxml.jackson.databind.ObjectMapper().readValue(call(module, cmd, params).getContentAsString(), List.class);
	}

	/**
	 * Returns the id of the first listed row whose field equals value, or null when no row
	 * matches.
	 */
	private String id(String module, String field, String value, String... params) throws Exception {
		for (Map m : (List<Map>) callJson(module, "list", params).get("result"))
			if (value.equals(m.get(field)))
				return String.valueOf(m.get("id"));
		return null;
	}
}
