package com.lanlerex.core.service;

import java.util.Properties;

/**
 * Two property sets: the database set holds only connection entries, the application set holds
 * everything. checkConnection lets settings be tested before updateDatabaseConfig stores them.
 */
public interface IConfigService {
    
    /**
     * 获取数据库配置参数，只有连接信息
     * @return
     */
    public Properties getDatabaseConfig();

    /**
     * 获取数据库配置参数，包含全部信息
     * @return
     */
    public Properties getApplicationConfig();
    
    /**
     * 修改数据库配置参数并重新加载
     * @param props
     */
    public void updateDatabaseConfig(Properties props);
    
    /**
     * 修改配置参数并重新加载
     * @param props
     */
    public void updateApplicationConfig(Properties props);
    
    /**
     * 检测connection配置信息的正确性
     * @param props
     * @return
     */
    public boolean checkConnection(Properties props);
}
