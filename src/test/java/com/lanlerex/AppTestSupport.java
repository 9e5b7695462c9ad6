/*
 * Boots the app's Spring XML wiring once over an in-memory H2 database and pushes mock requests
 * through the same filters the web app uses, ending in the action servlet for ".ejf" paths and in
 * the code-image servlet otherwise. startTest builds the shared context, servlet and filters on
 * first use, then for every test empties all tables but hibernate_sequences, clears the security
 * context and starts a new session; signOut logs out after each test. Subclasses build requests
 * with request, run them with send or call, parse JSON replies with json and fetch beans with
 * bean.
 */
package com.lanlerex;

import com.lanlerex.security.RandomCodeServlet;
import com.lanlerex.security.UserContext;
import com.pelrodor.web.ActionContextFilter;
import com.pelrodor.web.ActionServlet;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.sql.DataSource;

import org.acegisecurity.context.SecurityContextHolder;
import org.acegisecurity.util.FilterToBeanProxy;
import org.junit.After;
import org.junit.Before;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.orm.jpa.support.OpenEntityManagerInViewFilter;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.XmlWebApplicationContext;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Runs requests through the app as web.xml joins it (its filters, Acegi's chain and the dispatcher) over its
 * own Spring wiring on an in-memory H2, emptied before each test.
 */
public abstract class AppTestSupport {
	/**
	 * Static, so the context, servlet and filters are built once and shared by every test class in
	 * the same JVM; null means they are not built yet.
	 */
	protected static XmlWebApplicationContext context;
	private static ActionServlet servlet;
	private static RandomCodeServlet codeServlet = new RandomCodeServlet();
	private static Filter[] filters;
	/**
	 * Replaced in each test; every request made by request() carries it, so a sign-in lasts across
	 * the calls of one test.
	 */
	protected MockHttpSession session;

	@Before
	public void startTest() throws Exception {
		if (context == null) {
			// Set before refresh so it is in place while the context is built; DB_CLOSE_DELAY=-1
			// keeps the in-memory database alive when its last connection closes, otherwise H2
			// would drop it between tests.
			System.setProperty("jdbc.url", "jdbc:h2:mem:test;DB_CLOSE_DELAY=-1");
			MockServletContext sc = new MockServletContext();
			context = new XmlWebApplicationContext();
			context.setServletContext(sc);
			context.setConfigLocations("classpath:applicationContext.xml", "classpath:security.xml", "classpath:modules.xml");
			context.refresh();
			// Published as the root context so the servlet and filters initialized below can find
			// it through the servlet context; it must come before their init.
			sc.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, context);
			servlet = new ActionServlet();
			servlet.init(new MockServletConfig(sc));
			MockFilterConfig acegi = new MockFilterConfig(sc);
			// With targetClass, Acegi's proxy looks up the bean of that type in the root context
			// and hands each request to it.
			acegi.addInitParameter("targetClass", "org.acegisecurity.util.FilterChainProxy");
			// The chain runs these in array order, so the action context and the open entity
			// manager are in place before Acegi's chain and the servlet run.
			filters = new Filter[] { new ActionContextFilter(), new OpenEntityManagerInViewFilter(), new FilterToBeanProxy() };
			filters[1].init(new MockFilterConfig(sc));
			filters[2].init(acegi);
		}
		try (Connection c = context.getBean(DataSource.class).getConnection(); Statement st = c.createStatement()) {
			List<String> tables = new ArrayList<String>();
			// H2 stores unquoted names in upper case, so the default schema is matched as
			// 'PUBLIC'.
			ResultSet rs = st.executeQuery("select table_name from information_schema.tables where table_schema='PUBLIC'");
			while (rs.next())
				tables.add(rs.getString(1));
			// Turned off so tables that other tables point to can be truncated in any order, and
			// turned back on once all are empty.
			st.execute("SET REFERENTIAL_INTEGRITY FALSE");
			// hibernate_sequences is left as it is, so the id generator's rows survive between
			// tests.
			for (String t : tables)
				if (!t.equalsIgnoreCase("hibernate_sequences"))
					st.execute("TRUNCATE TABLE " + t);
			st.execute("SET REFERENTIAL_INTEGRITY TRUE");
		}
		// A static flag, so it is set again before each test rather than left as an earlier test
		// put it.
		UserContext.ACEGI = true;
		// Drops any Authentication that the last test left on this thread.
		SecurityContextHolder.clearContext();
		session = new MockHttpSession();
	}

	@After
	public void signOut() throws Exception {
		// Logs out through the login module after each test, also after tests that never signed
		// in.
		call("login", "logout");
	}

	protected MockHttpServletRequest request(String path, String... params) {
		MockHttpServletRequest req = new MockHttpServletRequest("POST", path);
		req.setServletPath(path);
		req.setSession(session);
		// Params are read as name/value pairs; a trailing name without a value is ignored, so
		// ("a", "1", "b") adds only a=1.
		for (int i = 0; i + 1 < params.length; i += 2)
			req.addParameter(params[i], params[i + 1]);
		return req;
	}

	protected MockHttpServletResponse send(MockHttpServletRequest req) throws Exception {
		MockHttpServletResponse res = new MockHttpServletResponse();
		// The servlet path picks the chain's end: "/userManage.ejf" reaches the action servlet,
		// while "/randomCode" or "/j_acegi_security_check" end at the code-image servlet unless a
		// filter answers first.
		new MockFilterChain(req.getServletPath().endsWith(".ejf") ? servlet : codeServlet, filters).doFilter(req, res);
		return res;
	}

	/** Runs /module.ejf?cmd=cmd with name/value pairs. */
	protected MockHttpServletResponse call(String module, String cmd, String... params) throws Exception {
		MockHttpServletRequest req = request("/" + module + ".ejf", params);
		// Added after the pairs, so a "cmd" among params would give the request two values.
		req.addParameter("cmd", cmd);
		return send(req);
	}

	protected Map json(MockHttpServletResponse res) throws Exception {
		// Reads the body as a JSON object; a reply that is a JSON array fails here, which is why
		// array answers are read elsewhere.
		return new ObjectMapper().readValue(res.getContentAsString(), Map.class);
	}

	protected Map callJson(String module, String cmd, String... params) throws Exception {
		return json(call(module, cmd, params));
	}

	/** Signs in through Acegi's form filter; the session then holds the user. */
	protected MockHttpServletResponse signIn(String name, String password) throws Exception {
		return send(request("/j_acegi_security_check", "j_username", name, "j_password", password));
	}

	protected <T> T bean(Class<T> type) {
		return context.getBean(type);
	}
}
