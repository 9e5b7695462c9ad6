package com.lanlerex.security.domain;

/**
 * 系统日志
 */
public class SystemLog {
}
