package com.lanlerex.core.domain;

/**
 * 系统数据字典
 */
public class SystemDictionary {
}
