package com.lanlerex.core.domain;

/**
 * 界面配置
 */
public class BaseUIConfig {
}
