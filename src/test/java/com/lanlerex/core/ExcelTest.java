/*
 * Round-trips menus, menu templates, template items, roles and permissions through the modules'
 * Excel export and import commands. Export replies are read as .xls workbooks with POI and each
 * row is flattened into a "|"-joined string of chosen columns. Import files are built as one-sheet
 * workbooks with a label row first, then posted as a hand-built multipart body. Some tests call
 * the service importers directly inside a transaction, with a second argument of 0 or 1.
 */
package com.lanlerex.core;

import static org.junit.Assert.*;

import com.lanlerex.AppTestSupport;
import com.lanlerex.core.service.ISystemMenuService;
import com.pelrodor.core.support.query.QueryObject;
import com.lanlerex.security.domain.PermissionGroup;
import com.lanlerex.security.service.IPermissionGroupService;
import com.lanlerex.security.service.ISecurityService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

public class ExcelTest extends AppTestSupport {
	/**
	 * The parent code that template items export for parent menu t in template T, with AppClass
	 * empty; used both to check the export and as input to an import.
	 */
	private static final String CODE_T = "SystemMenu:t;Template:T;Title:顶;AppClass:";

	private byte[] export(String title, String module, String... params) throws Exception {
		MockHttpServletResponse res = call(module, "export", params);
		// The Content-Disposition value must end with two single quotes, the URL-encoded title and
		// ".xls".
		assertTrue(res.getHeader("Content-Disposition").endsWith("''" + URLEncoder.encode(title, "UTF-8") + ".xls"));
		return res.getContentAsByteArray();
	}

	private List<String> rows(byte[] xls, int... cols) throws Exception {
		List<String> list = new ArrayList<String>();
		for (Row row : new HSSFWorkbook(new ByteArrayInputStream(xls)).getSheetAt(0)) {
			StringBuilder b = new StringBuilder();
			// With no columns given every cell up to getLastCellNum is read; otherwise only the
			// listed columns, in that order. DataFormatter gives "" for a missing cell, so a gap
			// shows as nothing between two bars.
			for (int i = 0; i < (cols.length > 0 ? cols.length : row.getLastCellNum()); i++)
				b.append(i > 0 ? "|" : "").append(new DataFormatter().formatCellValue(row.getCell(cols.length > 0 ? cols[i] : i)));
			list.add(b.toString());
		}
		return list;
	}

	// rows of cells split at "|", under a label row
	private byte[] xls(String... rows) throws Exception {
		HSSFWorkbook wb = new HSSFWorkbook();
		Sheet s = wb.createSheet();
		// Row 0 holds only a label, so data rows start at row 1, under the label row as in an
		// exported sheet under its header.
		s.createRow(0).createCell(0).setCellValue("label");
		for (int r = 0; r < rows.length; r++) {
			Row row = s.createRow(r + 1);
			// split keeps empty cells in the middle but drops trailing ones, so "p|父|||2" gives
			// five cells with 2 in column 4.
			String[] cells = rows[r].split("\\|");
			for (int i = 0; i < cells.length; i++)
				row.createCell(i).setCellValue(cells[i]);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		wb.write(out);
		return out.toByteArray();
	}

	private Map upload(String module, byte[] file) throws Exception {
		MockHttpServletRequest req = request("/" + module + ".ejf", "cmd", "import");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// One file part named "file" between "--xx" boundaries, with the CRLF line breaks that
		// multipart bodies use.
		out.write("--xx\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.xls\"\r\n\r\n".getBytes("UTF-8"));
		out.write(file);
		out.write("\r\n--xx--\r\n".getBytes("UTF-8"));
		req.setContent(out.toByteArray());
		req.setContentType("multipart/form-data; boundary=xx");
		MockHttpServletResponse res = send(req);
		// Import answers come as text/html although the body is JSON, so the type is checked
		// before parsing.
		assertTrue(res.getContentType().startsWith("text/html"));
		return json(res);
	}

	private Map first(String module, String... params) throws Exception {
		// Row 0 of the list result; an empty list fails here with IndexOutOfBoundsException.
		return (Map) ((List) callJson(module, "list", params).get("result")).get(0);
	}

	private String id(String module, String... params) throws Exception {
		return String.valueOf(first(module, params).get("id"));
	}

	private void permissionAndRole() throws Exception {
		callJson("permission", "save", "name", "p1", "sn", "P1", "description", "d");
		// The role gets the permission found by listing all permissions, the only one saved so
		// far.
		callJson("role", "save", "name", "r1", "title", "角色", "permissions", id("permission", "all", "true"));
	}

	@Test
	public void exportMenus() throws Exception {
		permissionAndRole();
		callJson("systemMenu", "save", "sn", "t", "title", "顶");
		String top = id("systemMenu");
		callJson("systemMenu", "save", "sn", "c", "title", "子", "parent", top, "permissions", id("permission", "all", "true"));
		// Columns 0, 1, 4, 13, 14, 17 and 18 hold code, name, order, parent code, system flag,
		// roles and permissions, as the header row shows; c carries p1, which r1 holds, so both
		// show with a trailing comma.
		assertEquals(Arrays.asList("编号|名称|显示顺序|父菜单|是否系统|新角色|功能点", "t|顶|1||否||", "c|子|1|t|否|r1,|p1,"),
				rows(export("系统菜单信息", "systemMenu"), 0, 1, 4, 13, 14, 17, 18));
		// parentId limits the export to that menu's children, here only c.
		assertEquals(Arrays.asList("编号|名称", "c|子"), rows(export("系统菜单信息", "systemMenu", "parentId", top), 0, 1));
	}

	@Test
	public void importMenus() throws Exception {
		permissionAndRole();
		callJson("systemMenu", "save", "sn", "p", "title", "旧");
		// Menu p exists already with title 旧; the import replaces its title with 父 and its order
		// with 2. Row c names parent p in column 13, 是 in column 14, and roles and permissions in
		// 17 and 18.
		assertEquals(true, upload("systemMenu", xls("p|父|||2", "c|子||||||||||||p|是|||r1,|p1,")).get("success"));
		assertEquals(Arrays.asList("p|父|2||否||", "c|子|1|p|是|r1,|p1,"), rows(export("系统菜单信息", "systemMenu"), 0, 1, 4, 13, 14, 17, 18).subList(1, 3));
		byte[] more = xls("p|新", "n|新");
		// Called with 1, the service leaves the existing p as 父 and adds only n.
		new TransactionTemplate(bean(PlatformTransactionManager.class)).executeWithoutResult(s -> bean(ISystemMenuService.class).doImport(new ByteArrayInputStream(more), 1));
		assertEquals(Arrays.asList("p|父", "c|子", "n|新"), rows(export("系统菜单信息", "systemMenu"), 0, 1).subList(1, 4));
	}

	@Test
	public void exportTemplates() throws Exception {
		callJson("systemMenuTemplate", "save", "title", "T", "intro", "简介", "sequence", "3");
		// With no columns given every column is read; status is 0 when none was saved.
		assertEquals(Arrays.asList("模块名称|简介|状态|排序", "T|简介|0|3"), rows(export("系统菜单模板", "systemMenuTemplate")));
	}

	@Test
	public void importTemplates() throws Exception {
		callJson("systemMenuTemplate", "save", "title", "T", "intro", "简介");
		// Row T names an existing title, so T keeps its intro and empty order; U is added with
		// status 1 and order 5.
		assertEquals(true, upload("systemMenuTemplate", xls("T|另", "U|二|1|5")).get("success"));
		assertEquals(Arrays.asList("T|简介|0|", "U|二|1|5"), rows(export("系统菜单模板", "systemMenuTemplate"), 0, 1, 2, 3).subList(1, 3));
	}

	@Test
	public void exportTemplateItems() throws Exception {
		callJson("systemMenu", "save", "sn", "t", "title", "顶");
		callJson("systemMenu", "save", "sn", "c", "title", "子", "parent", id("systemMenu"));
		// createBySystem makes the template copy the menu tree as items; the export then lists
		// rows with an empty template column first, then T's rows.
		callJson("systemMenuTemplate", "save", "createBySystem", "true", "title", "T");
		// The first item listed for the template is the copy of top menu t.
		String top = id("systemMenuTemplateItem", "template", id("systemMenuTemplate"));
		assertEquals(Arrays.asList("所属模板|对应系统菜单|名称|显示顺序|父菜单编码", "|t|顶|1|", "|c|子|1|SystemMenu:t;Template:;Title:顶;AppClass:",
				"T|t|顶|1|", "T|c|子|1|" + CODE_T), rows(export("系统模板菜单详情", "systemMenuTemplateItem"), 0, 1, 2, 5, 14));
		assertEquals(Arrays.asList("所属模板|名称", "T|子"), rows(export("系统模板菜单详情", "systemMenuTemplateItem", "parentId", top), 0, 2));
	}

	@Test
	public void importTemplateItems() throws Exception {
		callJson("systemMenuTemplate", "save", "title", "T");
		callJson("systemMenu", "save", "sn", "t", "title", "顶");
		callJson("systemMenu", "save", "sn", "c", "title", "子", "parent", id("systemMenu"));
		// The third row names t again with order 4 in column 5, and that later row wins: t's item
		// ends with order 4. The parent code of c sits in column 14.
		assertEquals(true, upload("systemMenuTemplateItem", xls("T|t|顶|||1", "T|c|子|||1|||||||||" + CODE_T, "T|t|顶|||4")).get("success"));
		String top = id("systemMenuTemplateItem", "template", id("systemMenuTemplate"));
		assertEquals("T|c|子|1|" + CODE_T, rows(export("系统模板菜单详情", "systemMenuTemplateItem", "parentId", top), 0, 1, 2, 5, 14).get(1));
		assertEquals(4, first("systemMenuTemplateItem", "template", id("systemMenuTemplate")).get("sequence"));
	}

	@Test
	public void exportRolesAndPermissions() throws Exception {
		permissionAndRole();
		callJson("role", "save", "name", "r2", "title", "下级", "parent", id("role"));
		// A new role has status 0; r2's parent shows as r1's code and r1's permissions as "p1,".
		assertEquals(Arrays.asList("角色名称|角色编码|状态|父级|权限", "角色|r1|0||p1,", "下级|r2|0|r1|"), rows(export("系统角色信息", "role"), 0, 1, 3, 4, 6));
		assertEquals(Arrays.asList("权限名称|编号|简介|操作值|状态", "p1|P1|d||0"), rows(export("系统权限信息", "permission"), 0, 1, 2, 3, 4));
	}

	@Test
	public void importRolesAndPermissions() throws Exception {
		// The role import reads title, code and description from columns 0, 1 and 2.
		assertEquals(true, upload("role", xls("角色A|RA|描述")).get("success"));
		Map role = first("role");
		assertEquals("角色A|RA|描述", role.get("title") + "|" + role.get("sn") + "|" + role.get("description"));
		// The permission import reads name, description and operation value from columns 0, 1 and
		// 2, while the export writes them in columns 0, 2 and 3.
		assertEquals(true, upload("permission", xls("p9|描述|op")).get("success"));
		assertEquals("p9|描述|op", rows(export("系统权限信息", "permission"), 0, 2, 3).get(1));
	}

	@Test
	public void importOfExistingNamesAnswersTheErrorAndKeepsNothing() throws Exception {
		// Importing a file exported from the same data repeats existing names; the whole import is
		// refused and the export afterwards equals the file row for row.
		callJson("permission", "save", "name", "P_users");
		callJson("permission", "save", "name", "P_help");
		byte[] file = export("系统权限信息", "permission");
		Map res = upload("permission", file);
		assertEquals(false, res.get("success"));
		assertEquals("数据进入出错，请检查所选择的文件格式是否正确！", ((Map) res.get("errors")).get("msg"));
		assertEquals(rows(file), rows(export("系统权限信息", "permission")));
	}

	@Test
	public void notAWorkbookAnswersTheError() throws Exception {
		// For each module, bytes that are not a workbook answer success false with a message.
		for (String module : new String[] { "systemMenu", "systemMenuTemplate", "systemMenuTemplateItem", "role", "permission" }) {
			Map res = upload(module, "not a workbook".getBytes());
			assertEquals(module, false, res.get("success"));
			assertNotNull(module, ((Map) res.get("errors")).get("msg"));
		}
	}

	@Test
	public void serviceImportersOfGroupsPermissionsAndRoles() throws Exception {
		// G1 appears twice and ends as one group; G2 names parent G1, p1 names group G2 in column
		// 5, and r1 names parent r0 in column 4 and permissions in column 6.
		byte[] gs = xls("G1|1", "G2|2|G1", "G1|3"), ps = xls("p1|P1|d|||G2", "p2"), rs = xls("上|r0", "下|r1|||r0||p1,p2,");
		TransactionTemplate tx = new TransactionTemplate(bean(PlatformTransactionManager.class));
		// One transaction, in the order groups, permissions, roles, so each file can refer to
		// names brought in by the one before.
		tx.executeWithoutResult(s -> {
			bean(IPermissionGroupService.class).doImport(new ByteArrayInputStream(gs), 0);
			bean(ISecurityService.class).doImportPermission(new ByteArrayInputStream(ps), 0);
			bean(ISecurityService.class).doImportRole(new ByteArrayInputStream(rs), 0);
		});
		assertEquals(Arrays.asList("上|r0||", "下|r1|r0|p1,p2,"), rows(export("系统角色信息", "role"), 0, 1, 4, 6).subList(1, 3));
		assertEquals(Arrays.asList("p1|G2", "p2|"), rows(export("系统权限信息", "permission"), 0, 5).subList(1, 3));
		tx.executeWithoutResult(s -> {
			List<PermissionGroup> g = bean(IPermissionGroupService.class).getPermissionGroupBy(new QueryObject()).getResult();
			assertEquals(2, g.size());
			// The list is expected in the order G1, G2, and G2's parent is the G1 from the first
			// row.
			assertEquals("G1", g.get(1).getParent().getName());
		});
	}

	@Test
	public void menuTreeTemplateAndItemsComeBackTheSame() throws Exception {
		callJson("systemMenu", "save", "sn", "t", "title", "顶", "system", "true");
		String top = id("systemMenu");
		callJson("systemMenu", "save", "sn", "c", "title", "子", "parent", top);
		callJson("systemMenu", "save", "sn", "d", "title", "次", "parent", top, "url", "u");
		callJson("systemMenuTemplate", "save", "createBySystem", "true", "title", "T", "intro", "模板");
		String[] modules = { "systemMenu", "systemMenuTemplate", "systemMenuTemplateItem" }, titles = { "系统菜单信息", "系统菜单模板", "系统模板菜单详情" };
		byte[][] files = new byte[3][];
		// Expected row counts include the header row: 4 for menus, 2 for templates, 7 for items.
		for (int i = 0; i < 3; i++)
			assertEquals(new int[] { 4, 2, 7 }[i], rows(files[i] = export(titles[i], modules[i])).size());
		// Calling startTest again empties every table and starts a new session while keeping the
		// context, so the imports below start from an empty database.
		startTest();
		for (int i = 0; i < 3; i++)
			assertEquals(true, upload(modules[i], files[i]).get("success"));
		for (int i = 0; i < 3; i++)
			assertEquals(rows(files[i]), rows(export(titles[i], modules[i])));
	}
}
