package com.lanlerex.email;

/**
 * 邮件通知
 */
public class EmailNotify {
}
