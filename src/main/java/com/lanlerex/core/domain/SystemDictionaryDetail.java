package com.lanlerex.core.domain;

/**
 * 系统数据字典明细
 */
public class SystemDictionaryDetail {
}
