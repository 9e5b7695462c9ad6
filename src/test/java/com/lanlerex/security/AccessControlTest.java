/*
 * Checks how the permission layer guards module commands, URLs and service methods. guard() builds
 * one permission p over the given resource strings, gives it to roles r and x, makes c a child
 * role of r and o an unrelated role, and creates four users with different reach; status() signs
 * one in, calls a command, signs out and returns the HTTP status. Tests compare these statuses for
 * anonymous and signed-in users, and pid keeps p's id so a test can delete it afterwards. The
 * user-agent test changes the shared PermissionCheck bean and puts it back in a finally block.
 */
package com.lanlerex.security;

import static org.junit.Assert.*;

import com.lanlerex.AppTestSupport;
import com.lanlerex.security.domain.Permission;
import com.lanlerex.security.domain.Resource;
import com.lanlerex.security.domain.ResourceType;
import com.lanlerex.security.domain.Role;
import com.lanlerex.security.domain.SystemUser;
import com.lanlerex.security.mvc.ajax.RoleAction;
import com.lanlerex.security.mvc.ajax.UserManageAction;
import com.lanlerex.security.service.ISecurityService;
import com.lanlerex.security.service.IUserService;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

public class AccessControlTest extends AppTestSupport {
	/**
	 * Set by guard() to the id of permission p.
	 */
	private Long pid;

	/** Guards resStrs by permission p, held by roles r (parent of c) and x; users inRole (r), child (c), extra (p as extra permission), none (role o). */
	private void guard(ResourceType type, String... resStrs) {
		// All entities are created in one transaction so roles, the permission and its resources
		// are stored together before any request runs.
		new TransactionTemplate(bean(PlatformTransactionManager.class)).executeWithoutResult(t -> {
			ISecurityService s = bean(ISecurityService.class);
			Permission p = new Permission();
			p.setName("p");
			for (String resStr : resStrs) {
				Resource res = new Resource();
				res.setResStr(resStr);
				res.setType(type);
				s.addResource(res);
				p.addResource(res);
			}
			s.addPermission(p);
			Role r = role(s, "r", null), c = role(s, "c", r), o = role(s, "o", null);
			r.addPermission(p);
			role(s, "x", null).addPermission(p);
			// Runs after r and x received p, so the permission is stored with both role links.
			s.updatePermission(p);
			pid = p.getId();
			user("inRole", r, null);
			user("child", c, null);
			user("extra", null, p);
			user("none", o, null);
		});
	}

	private Role role(ISecurityService s, String name, Role parent) {
		Role r = new Role();
		r.setName(name);
		r.setParent(parent);
		s.addRole(r);
		return r;
	}

	/**
	 * Every user gets password "pw", which status() signs in with.
	 */
	private void user(String name, Role role, Permission extra) {
		SystemUser u = new SystemUser();
		u.setName(name);
		u.setTrueName(name);
		u.setPassword("pw");
		if (role != null)
			u.addRole(role);
		if (extra != null)
			u.addPermission(extra);
		bean(IUserService.class).addSystemUser(u);
	}

	private int status(String user, String module, String cmd) throws Exception {
		// A null user calls the command without signing in.
		if (user != null)
			signIn(user, "pw");
		int status = call(module, cmd).getStatus();
		// Signing out every time lets the next call start anonymous.
		call("login", "logout");
		return status;
	}

	@Test
	public void permissionCheckGuardsModuleCommands() throws Exception {
		guard(ResourceType.MODULE, RoleAction.class.getName() + ":doList");
		// doList is guarded, so anonymous list calls get 403 while getTree, not listed as a
		// resource, stays open.
		assertEquals(403, status(null, "role", "list"));
		assertEquals(200, status(null, "role", "getTree"));
		assertEquals(200, status("inRole", "role", "list"));
		assertEquals(200, status("extra", "role", "list"));
		assertEquals(403, status("none", "role", "list"));
		// Once p is deleted, holding role r no longer opens the command.
		new TransactionTemplate(bean(PlatformTransactionManager.class)).executeWithoutResult(t -> bean(ISecurityService.class).delPermission(pid));
		assertEquals(403, status("inRole", "role", "list"));
	}

	@Test
	public void userAgentFilterRefusesOtherClients() throws Exception {
		PermissionCheck check = bean(PermissionCheck.class);
		// Only clients whose User-Agent matches one of the listed values are let through: curl is
		// refused with 403 and Opera passes.
		check.setUserAgentCheck(true);
		check.setUserAgent(new String[] { "Mozilla", "Opera" });
		try {
			MockHttpServletRequest req = request("/role.ejf", "cmd", "list");
			req.addHeader("User-Agent", "curl/8.0");
			assertEquals(403, send(req).getStatus());
			req = request("/role.ejf", "cmd", "list");
			req.addHeader("User-Agent", "Opera/9.80");
			assertEquals(200, send(req).getStatus());
		} finally {
			// The bean is shared with other tests, so the check is switched off and its list
			// cleared even if an assertion fails.
			check.setUserAgentCheck(false);
			check.setUserAgent(null);
		}
	}

	@Test
	public void initAnswersRunnableNamesAndOwnQueries() throws Exception {
		// ":ALL" guards every command of RoleAction, which is why getTree is refused for "none" at
		// the end.
		guard(ResourceType.MODULE, RoleAction.class.getName() + ":ALL");
		// names, actions and cmds pair up by position: a is role.ejf list, b is /role.ejf getTree
		// and c is UserManageAction listSU.
		String[] ask = { "names", "a,b,c", "actions", "role.ejf,/role.ejf," + UserManageAction.class.getName(), "cmds", "list,getTree,listSU", "queryObjectName", "q" };
		signIn("inRole", "pw");
		assertEquals(true, callJson("userQueryObject", "save", "objName", "q", "title", "t", "content", "x").get("success"));
		Map m = callJson("permissionCheck", "init", ask);
		// inRole may run all three, while "none" keeps only c, whose module is not guarded.
		assertEquals(Arrays.asList("a", "b", "c"), m.get("permissions"));
		// Query objects saved under q come back only to the user who saved them.
		assertEquals("t", ((Map) ((List) m.get("queryObjects")).get(0)).get("title"));
		call("login", "logout");
		signIn("none", "pw");
		m = callJson("permissionCheck", "init", ask);
		assertEquals(Arrays.asList("c"), m.get("permissions"));
		assertTrue(((List) m.get("queryObjects")).isEmpty());
		assertEquals(403, call("role", "getTree").getStatus());
	}

	@Test
	public void urlResourcesNeedTheirPermission() throws Exception {
		// One resource is an exact URL and the other a pattern covering every permission.ejf
		// request.
		guard(ResourceType.URL, "/role.ejf?cmd=list", "/permission\\.ejf.*");
		MockHttpServletResponse res = send(request("/role.ejf", "easyJWebCommand", "list"));
		// An anonymous request to a guarded URL is sent to the login page instead of getting 403.
		assertTrue(res.getRedirectedUrl().contains("login.ejf"));
		assertEquals(403, status("none", "role", "list"));
		assertEquals(403, status("none", "permission", "list"));
		assertEquals(200, status("none", "role", "getTree"));
		assertEquals(200, status("inRole", "role", "list"));
		// child has no permission of its own and passes through parent role r.
		assertEquals(200, status("child", "permission", "list"));
	}

	@Test
	public void methodResourcesNeedTheirPermission() throws Exception {
		guard(ResourceType.METHOD, ISecurityService.class.getName() + ".queryRole");
		assertTrue(call("role", "list").getRedirectedUrl().contains("login.ejf"));
		assertEquals(403, status("none", "role", "list"));
		signIn("inRole", "pw");
		// Four roles exist after guard(): r, c, o and x.
		assertEquals(4L, ((Number) callJson("role", "list").get("rowCount")).longValue());
	}

	@Test
	public void childRolePassesByItsParentsName() throws Exception {
		guard(ResourceType.MODULE, RoleAction.class.getName() + ":doList");
		// Role c holds nothing itself; access comes from its parent r, which holds p.
		assertEquals(200, status("child", "role", "list"));
	}
}
