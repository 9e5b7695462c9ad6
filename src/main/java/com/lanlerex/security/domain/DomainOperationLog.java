package com.lanlerex.security.domain;

/**
 * 领域对象操作日志
 */
public class DomainOperationLog {
}
