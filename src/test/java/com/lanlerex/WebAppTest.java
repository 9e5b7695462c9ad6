/*
 * Checks that the sign-in page links to the code image, that the digits drawn in that image are
 * the code kept in the session, and that module commands answer a redirect, a page or 404.
 */
package com.lanlerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class WebAppTest extends AppTestSupport {
	/**
	 * One 15-cell pattern per digit, each listed at the index of its digit; each string is read as
	 * five rows of three cells, top to bottom and left to right, the order in which the test
	 * samples the image.
	 */
	private static final String[] DIGITS = { "111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
			"111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111" };

	@Test
	public void signInPageAndItsCodeImage() throws Exception {
		String page = call("login", "init").getContentAsString();
		assertTrue(page.contains("j_username") && page.contains("randomCode") && page.contains("j_acegi_security_check"));
		MockHttpServletRequest req = request("/randomCode");
		req.setMethod("GET");
		MockHttpServletResponse res = send(req);
		assertEquals("image/png", res.getContentType());
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(res.getContentAsByteArray()));
		String shown = "";
		// Four digits are read; digit d's grid starts at x = 5 + 14d, y = 4, with cells 3 px
		// apart, so cell i = 7 (column 1, row 2) is sampled at (8 + 14d, 10).
		for (int d = 0; d < 4; d++) {
			String dots = "";
			for (int i = 0; i < 15; i++)
				dots += (image.getRGB(5 + d * 14 + i % 3 * 3, 4 + i / 3 * 3) & 0xff) < 200 ? "1" : "0";
			// A pattern not in the table gives indexOf -1, which ends up in the text as "-1" and
			// fails the comparison below.
			shown += java.util.Arrays.asList(DIGITS).indexOf(dots);
		}
		// The servlet keeps the code under "rand" in the session, and it must equal the digits
		// read from the picture.
		assertEquals(session.getAttribute("rand"), shown);
	}

	@Test
	public void modulePagesAndUnknownCommands() throws Exception {
		MockHttpServletResponse res = call("userManage", "saveSU", "name", "amy", "trueName", "Amy", "password", "p", "repassword", "p");
		// Saving a user answers a redirect to the list command instead of a page.
		assertEquals("/userManage.ejf?cmd=listSU", res.getRedirectedUrl());
		assertTrue(call("userManage", "listSU").getContentAsString().contains("amy"));
		// An unknown module and an unknown command of a known module both answer 404.
		assertEquals(404, call("nothing", "list").getStatus());
		assertEquals(404, call("systemMenu", "nothing").getStatus());
	}
}
