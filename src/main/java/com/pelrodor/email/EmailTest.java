/*
 * Sends one test email through IEmailService and waits five seconds. setComplete runs even when
 * sending throws, because exceptions are only printed.
 */
package com.pelrodor.email;

import com.pelrodor.core.dao.JpaDaoTest;
import com.lanlerex.email.IEmailService;

public class EmailTest extends JpaDaoTest {
	private IEmailService mailService;

	public void setMailService(IEmailService mailService) {
		this.mailService = mailService;
	}
	public void testSendMail(){
		try {
			mailService.sendEmail("tester@mail.example", "测试", "测试内容",true);
			Thread.sleep(5000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		setComplete();
	}
}
