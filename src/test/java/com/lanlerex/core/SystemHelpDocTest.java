/*
 * Builds help documents as a tree tied to a menu and checks listing of children, tree nodes,
 * content serving, update and removal, plus the page that a multipart upload answers. list()
 * accepts both answer shapes, a JSON object holding "result" or a bare array, and titles() sorts
 * the titles so checks do not depend on the order of rows.
 */
package com.lanlerex.core;

import static org.junit.Assert.*;

import com.lanlerex.AppTestSupport;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class SystemHelpDocTest extends AppTestSupport {
	@Test
	public void helpDocumentsFormATree() throws Exception {
		callJson("systemMenu", "save", "sn", "m", "title", "M");
		String m = id("systemMenu", "sn", "m");
		assertEquals(true, callJson("systemHelpDoc", "save", "title", "H1", "content", "<p>帮助</p>", "menu", m).get("success"));
		String h1 = id("systemHelpDoc", "title", "H1");
		callJson("systemHelpDoc", "save", "title", "H2", "parent", h1, "url", "h2.html");
		callJson("systemHelpDoc", "save", "title", "H3", "parent", h1);
		assertEquals("H2 H3", titles(list("list", "id", h1)));
		List<Map> top = list("getHelpTree");
		// The top node H1 has children, so it is not a leaf, and it carries the id of its menu as
		// menuId.
		assertEquals("H1 false " + m, titles(top) + " " + top.get(0).get("leaf") + " " + top.get(0).get("menuId"));
		List<Map> kids = list("getHelpTree", "id", h1);
		// H2 is picked by title, since this test does not rely on the order of the two child
		// nodes.
		Map h2 = kids.get("H2".equals(kids.get(0).get("title")) ? 0 : 1);
		assertEquals("H2 H3 true h2.html", titles(kids) + " " + h2.get("leaf") + " " + h2.get("href"));
		MockHttpServletResponse res = call("systemHelpDoc", "getHelpDocContent", "id", h1);
		assertTrue(res.getContentType().startsWith("text/html"));
		// The stored HTML comes back as the page body, unchanged apart from surrounding
		// whitespace.
		assertEquals("<p>帮助</p>", res.getContentAsString().trim());
		assertEquals(true, callJson("systemHelpDoc", "update", "id", h1, "content", "新内容").get("success"));
		assertEquals("新内容", call("systemHelpDoc", "getHelpDocContent", "id", h1).getContentAsString().trim());
		// Updating the content leaves the top of the tree unchanged.
		assertEquals("H1", titles(list("getHelpTree")));
		callJson("systemHelpDoc", "remove", "id", String.valueOf(h2.get("id")));
		assertEquals("H3", titles(list("list", "id", h1)));
	}

	@Test
	public void uploadFileTakesAMultipartBodyAndAnswersItsPage() throws Exception {
		MockHttpServletRequest req = request("/systemHelpDoc.ejf", "cmd", "uploadFile");
		req.setContentType("multipart/form-data; boundary=XX");
		// One file part named "file", "a.txt" holding "hi", between "--XX" boundaries.
		req.setContent("--XX\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\n\r\nhi\r\n--XX--\r\n".getBytes());
		MockHttpServletResponse res = send(req);
		assertEquals(200, res.getStatus());
		// Only the status and the text cmd=uploadFile in the answered page are checked.
		assertTrue(res.getContentAsString().contains("cmd=uploadFile"));
	}

	private List<Map> list(String cmd, String... params) throws Exception {
		Object o = new com.fasterxml.jackson.databind.ObjectMapper().readValue(call("systemHelpDoc", cmd, params).getContentAsString(), Object.class);
		// The list command answers an object with "result", while getHelpTree answers a bare
		// array.
		return (List<Map>) (o instanceof Map ? ((Map) o).get("result") : o);
	}

	private String titles(List<Map> list) {
		java.util.TreeSet<String> s = new java.util.TreeSet<String>();
		for (Map m : list)
			s.add((String) m.get("title"));
		return String.join(" ", s);
	}

	private String id(String module, String field, String value) throws Exception {
		// Scans only the rows the list command answers with no parameters.
		for (Map m : (List<Map>) callJson(module, "list").get("result"))
			if (value.equals(m.get(field)))
				return String.valueOf(m.get("id"));
		return null;
	}
}
