package com.lanlerex.core;

import static org.junit.Assert.assertEquals;

import com.lanlerex.AppTestSupport;
import com.lanlerex.core.domain.SystemMenu;
import com.lanlerex.core.service.ISystemMenuService;

import java.util.List;
import java.util.Map;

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
		assertEquals(1, result.size());
		assertEquals("m1", ((Map) result.get(0)).get("sn"));
	}

	@Test
	public void newMenuGetsNextSequenceUnderItsParent() {
		final ISystemMenuService service = bean(ISystemMenuService.class);
		new TransactionTemplate(bean(PlatformTransactionManager.class)).executeWithoutResult(s -> {
			SystemMenu top = menu(service, "top", null);
			SystemMenu a = menu(service, "a", top);
			SystemMenu b = menu(service, "b", top);
			assertEquals(Integer.valueOf(1), a.getSequence());
			assertEquals(Integer.valueOf(2), b.getSequence());
		});
	}

	private SystemMenu menu(ISystemMenuService service, String sn, SystemMenu parent) {
		SystemMenu m = new SystemMenu();
		m.setSn(sn);
		m.setParent(parent);
		service.addSystemMenu(m);
		return m;
	}
}
