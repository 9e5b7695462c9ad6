/*
 * Tests role, permission, resource and group management, both through the "role" and "permission"
 * commands and directly through the services. save() posts a save with a name, asserts success and
 * looks the new id up by name through ISecurityService; col() joins one field of every row with
 * trailing commas, as in "A,B,", and st() joins permission statuses followed by role statuses.
 * Resources and direct service calls run through tx(), so each happens inside a
 * TransactionTemplate.
 */
package com.lanlerex.security;

import static org.junit.Assert.*;
import static com.lanlerex.security.domain.ResourceType.*;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanlerex.AppTestSupport;
import com.lanlerex.security.domain.*;
import com.lanlerex.security.service.*;
import com.pelrodor.core.support.query.QueryObject;

import java.util.*;

import org.junit.Test;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

public class RolePermissionTest extends AppTestSupport {
	private static final String P = "permission", R = "role";

	private ISecurityService s() {
		return bean(ISecurityService.class);
	}

	private String save(String module, String name, String... more) throws Exception {
		// The name pair is appended after the caller's extra key/value pairs.
		String[] p = Arrays.copyOf(more, more.length + 2);
		p[more.length] = "name";
		p[more.length + 1] = name;
		assertEquals(true, callJson(module, "save", p).get("success"));
		// Roles are looked up by name for R and permissions for any other module.
		return "" + (module == R ? s().getRoleByName(name).getId() : s().getPermissionByName(name).getId());
	}

	private Map update(String... p) throws Exception {
		return callJson(R, "update", p);
	}

	private List rows(String module, String cmd, String... params) throws Exception {
		Object r = new ObjectMapper().readValue(call(module, cmd, params).getContentAsString(), Object.class);
		// Replies may be a bare array or a map holding "result"; both give the row list.
		return (List) (r instanceof Map ? ((Map) r).get("result") : r);
	}

	private String col(String key, String module, String cmd, String... params) throws Exception {
		String s = "";
		for (Object r : rows(module, cmd, params))
			s += ((Map) r).get(key) + ",";
		return s;
	}

	private String st() throws Exception {
		return col("status", P, "list") + col("status", R, "list");
	}

	/**
	 * The resource is saved in its own transaction, and its id is read once that has finished.
	 */
	private Long res(String res, ResourceType type) {
		Resource r = new Resource();
		r.setResStr(res);
		r.setType(type);
		tx(() -> s().addResource(r));
		return r.getId();
	}

	private void tx(Runnable r) {
		new TransactionTemplate(bean(PlatformTransactionManager.class)).executeWithoutResult(st -> r.run());
	}

	@Test
	public void roleSaveListUpdateRemove() throws Exception {
		Long r1 = res("/a", URL), r2 = res("/b", URL);
		String p1 = save(P, "p1", "resources", "" + r1), p2 = save(P, "p2", "resources", "" + r2);
		String a = save(R, "A", "permissions", p1), b = save(R, "B", "parent", a);
		// A child role's path joins the names of its ancestors and itself, each followed by "@".
		assertEquals("A@B@,", col("path", R, "list", "parentId", a));
		// A role cannot take its own child as parent, and the refused update leaves nothing under
		// B.
		assertEquals("父级部门不能是本部门或子部门!", ((Map) update("id", a, "name", "A", "parent", b).get("errors")).get("msg"));
		assertEquals("", col("name", R, "list", "parentId", b));
		assertEquals(true, update("id", a, "name", "A", "title", "T", "permissions", p1).get("success"));
		// loadResource reports the roles holding a permission; switching A from p1 to p2 moves the
		// link.
		assertEquals("A,", col("roles", P, "loadResource", "id", p1));
		update("id", a, "name", "A", "permissions", p2);
		assertEquals("p2,", col("name", R, "loadPermission", "id", a));
		assertEquals(",", col("roles", P, "loadResource", "id", p1));
		assertEquals("A,", col("roles", P, "loadResource", "id", p2));
		// Removing B leaves only A, whose title is now T.
		assertEquals(true, callJson(R, "remove", "id", b).get("success"));
		assertEquals("T,", col("title", R, "list"));
		assertEquals("A,", col("name", P, "loadRole", "id", p2));
		// Any role outside A's subtree is accepted as its new parent.
		assertEquals(true, update("id", a, "name", "A", "parent", save(R, "XA")).get("success"));
	}

	@Test
	public void systemRolesHiddenFromSaasUsers() throws Exception {
		String saas = save(R, "System_SAAS"), manager = save(R, "System_Manager");
		save(R, "Clerk");
		call("userManage", "saveSU", "name", "amy", "trueName", "Amy", "password", "pw", "repassword", "pw");
		String amy = "" + bean(IUserService.class).getUserByName("amy").getId();
		call("userManage", "updateRolePermission", "id", amy, "roles", saas);
		signIn("amy", "pw");
		// Holding only System_SAAS hides both system roles from the list, leaving Clerk.
		assertEquals("Clerk,", col("name", R, "list"));
		call("login", "logout");
		call("userManage", "updateRolePermission", "id", amy, "roles", saas + "," + manager);
		signIn("amy", "pw");
		// Adding System_Manager makes all three roles visible.
		assertEquals(3, rows(R, "list").size());
	}

	@Test
	public void roleTrees() throws Exception {
		// With no roles the tree answers a single placeholder node.
		assertEquals("无角色,", col("text", R, "getTree"));
		String p1 = save(P, "p1"), p2 = save(P, "p2"), v = "&nbsp;&nbsp;&nbsp;&#8730;";
		call("systemMenu", "save", "sn", "m1", "title", "M1", "permissions", p1);
		call("systemMenu", "save", "sn", "m2", "title", "M2", "permissions", p2);
		call("systemMenu", "save", "sn", "m3", "title", "M3");
		String a = save(R, "A", "title", "Ta", "permissions", p1), b = save(R, "B", "title", "Tb", "parent", a);
		assertEquals("M1,M2,M3,", col("text", R, "getSystemMenuTree"));
		// v marks menus the role reaches: B gets M1 through parent A's p1, and M3, which needs no
		// permission; moving A to p2 moves the mark to M2.
		assertEquals("M1" + v + ",M2,M3" + v + ",", col("text", R, "getSystemMenuTree", "roleId", b));
		update("id", a, "name", "A", "permissions", p2);
		assertEquals("M1,M2" + v + ",M3" + v + ",", col("text", R, "getSystemMenuTree", "roleId", b));
		assertEquals("Ta,", col("text", R, "getRoleTree"));
		// key=name makes the tree use role names as ids, so A's child shows as "B".
		assertEquals("B,", col("id", R, "getRoleTree", "key", "name", "id", "A"));
		assertEquals(b + ",", col("id", R, "getRoleTree", "id", a));
		// The prefix is put in front of every id, so A's child appears as "r" + b.
		Map top = (Map) rows(R, "getTree", "all", "true", "prefix", "r").get(0);
		assertEquals("r" + b, ((Map) ((List) top.get("children")).get(0)).get("id"));
		assertEquals("Tb,", col("text", R, "getTree", "id", "r" + a, "prefix", "r"));
	}

	@Test
	public void permissionSaveUpdateListRemoveMove() throws Exception {
		Long r1 = res("/a", URL), r2 = res("/b", URL);
		String a = save(R, "A"), b = save(R, "B");
		String p1 = save(P, "p1", "description", "read", "resources", "" + r1, "roles", a), p2 = save(P, "p2");
		assertEquals("/a,", col("resStr", P, "loadResource", "id", p1));
		assertEquals("A,", col("name", P, "loadRole", "id", p1));
		// An update replaces both links: p1 then holds only r2 and role B, and A loses it.
		assertEquals(true, callJson(P, "update", "id", p1, "name", "p1", "resources", "" + r2, "roles", b).get("success"));
		assertEquals("/b,", col("resStr", P, "loadResource", "id", p1));
		assertEquals("B,", col("name", P, "loadRole", "id", p1));
		assertEquals("", col("name", R, "loadPermission", "id", a));
		// The search key also matches the description, so "rea" finds p1.
		assertEquals("p1,", col("name", P, "list", "searchKey", "rea"));
		PermissionGroup pg = new PermissionGroup();
		tx(() -> bean(IPermissionGroupService.class).addPermissionGroup(pg));
		// Both id parameters are moved into the group, and listing by permissionId shows the
		// group's members.
		call(P, "moveToPermissionGroup", "id", p1, "id", p2, "parentId", "" + pg.getId());
		assertEquals("p1,p2,", col("name", P, "list", "permissionId", "" + pg.getId()));
		String p3 = save(P, "p3");
		// The plain list shows only p3, the permission not moved into the group.
		assertEquals("p3,", col("name", P, "list"));
		assertEquals(true, callJson(P, "remove", "id", p1).get("success"));
		// Removing p1 also takes it off role B.
		assertEquals("", col("name", R, "loadPermission", "id", b));
		callJson(P, "remove", "ids", p2 + "," + p3);
		assertEquals("", col("name", P, "list", "all", "true"));
	}

	@Test
	public void resourceServices() {
		ISecurityService s = s();
		tx(() -> {
			Long u = res("/u", URL), v = res("/v", URL);
			res("a.B.c", METHOD);
			// del hides a resource from getAllResources and recover brings it back; the batch
			// forms do the same for several ids.
			s.delResource(u);
			assertEquals(Arrays.asList("/v"), s.getAllResources(URL));
			s.recoverResource(u);
			s.batchDelResource(Arrays.asList(u, v));
			assertEquals(0, s.getAllResources(URL).size());
			s.batchRecoverResource(Arrays.asList(u, v));
			Resource r = s.getResource(u);
			r.setResStr("/w");
			s.updateResource(r);
			// The updated resource keeps its place before /v.
			assertEquals(Arrays.asList("/w", "/v"), s.getAllResources(URL));
			// remove deletes for good, so getResource answers null; METHOD resources are listed
			// apart from URL ones.
			s.removeResource(v);
			s.batchRemoveResource(Arrays.asList(u));
			assertNull(s.getResource(u));
			assertEquals(Arrays.asList("a.B.c"), s.getAllResources(METHOD));
		});
	}

	@Test
	public void softDeleteAndRecoverOfPermissionsAndRoles() throws Exception {
		Long p = Long.valueOf(save(P, "p1")), q = Long.valueOf(save(P, "p2")), a = Long.valueOf(save(R, "A")),
				b = Long.valueOf(save(R, "B"));
		tx(() -> {
			s().delPermission(p);
			s().delRole(a);
		});
		// del sets status to -1 and recover back to 0, for permissions and roles alike.
		assertEquals("-1,0,-1,0,", st());
		tx(() -> {
			s().recoverPermission(p);
			s().recoverRole(a);
			s().batchDelPermission(Arrays.asList(q));
			s().batchDelRole(Arrays.asList(b));
		});
		assertEquals("0,-1,0,-1,", st());
		tx(() -> {
			s().batchRecoverPermission(Arrays.asList(q));
			s().batchRecoverRole(Arrays.asList(b));
			s().batchRemovePermission(Arrays.asList(p));
			s().batchRemoveRole(Arrays.asList(a));
		});
		// batchRemove deletes rows outright, so only one permission and one role remain, both
		// active.
		assertEquals("0,0,", st());
	}

	@Test
	public void roleAndPermissionGroups() {
		IRoleGroupService rg = bean(IRoleGroupService.class);
		IPermissionGroupService pg = bean(IPermissionGroupService.class);
		tx(() -> {
			RoleGroup r = new RoleGroup();
			PermissionGroup top = new PermissionGroup(), c = new PermissionGroup();
			Long id = rg.addRoleGroup(new RoleGroup()), t = pg.addPermissionGroup(top), k = pg.addPermissionGroup(new PermissionGroup());
			r.setName("r");
			c.setParent(top);
			// The update methods answer true when they store the changes.
			assertTrue(rg.updateRoleGroup(id, r) && pg.updatePermissionGroup(k, c));
			assertEquals("r", rg.getRoleGroup(id).getName());
			assertEquals(top, pg.getPermissionGroup(k).getParent());
			// One role group and two permission groups exist, three rows in all.
			assertEquals(3, rg.getRoleGroupBy(new QueryObject()).getRowCount() + pg.getPermissionGroupBy(new QueryObject()).getRowCount());
			// Deleting a group answers true once and false when it is already gone.
			assertTrue(pg.delPermissionGroup(k) && !pg.delPermissionGroup(k));
			rg.batchDelRoleGroups(Arrays.asList(id));
			pg.batchDelPermissionGroups(Arrays.asList(t));
			assertNull(rg.getRoleGroup(id));
			assertNull(pg.getPermissionGroup(t));
		});
	}
}
