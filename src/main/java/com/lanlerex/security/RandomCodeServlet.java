package com.lanlerex.security;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The sign-in code image: draws four random digits as a PNG and keeps them in the session as "rand", which
 * LoginAction.doCheckLogin compares with the randomCode the user typed. Digits are drawn from 3x5 dot
 * patterns, so no font is needed.
 */
public class RandomCodeServlet extends HttpServlet {
	private static final int[] DIGITS = { 0x7B6F, 0x2C97, 0x73E7, 0x73CF, 0x5BC9, 0x79CF, 0x79EF, 0x7249, 0x7BEF, 0x7BCF };
	private final Random random = new SecureRandom();

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String code = "";
		BufferedImage image = new BufferedImage(60, 22, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 60, 22);
		g.setColor(new Color(40, 60, 140));
		for (int d = 0; d < 4; d++) {
			int n = random.nextInt(10);
			code += n;
			for (int i = 0; i < 15; i++)
				if ((DIGITS[n] >> (14 - i) & 1) == 1)
					g.fillRect(4 + d * 14 + i % 3 * 3, 3 + i / 3 * 3, 3, 3);
		}
		g.dispose();
		request.getSession().setAttribute("rand", code);
		response.setContentType("image/png");
		response.setHeader("Cache-Control", "no-cache");
		ImageIO.write(image, "png", response.getOutputStream());
	}
}
