package com.braralio.ai.service;

/**
 * Dify用户映射服务接口
 * 处理系统用户ID到Dify用户ID的映射，以及会话标题生成
 */
public interface DifyUserMappingService {
    
    /**
     * 根据系统用户ID和租户ID获取Dify用户ID
     * 
     * @param userId 系统用户ID或患者ID
     * @param hospitalId 租户ID
     * @return Dify用户ID
     */
    String getDifyUserId(String userId, String hospitalId);
    
    /**
     * 根据Dify用户ID获取系统用户信息
     * 
     * @param difyUserId Dify用户ID
     * @return 系统用户信息数组
     */
    String[] getSystemUserInfo(String difyUserId);
    
    /**
     * 根据消息内容生成会话标题
     * 
     * @param messageContent 消息内容
     * @return 生成的会话标题
     */
    String generateSessionTitle(String messageContent);
}
