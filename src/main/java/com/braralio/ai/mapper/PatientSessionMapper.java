package com.braralio.ai.mapper;

import com.braralio.ai.model.PatientSession;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * 患者会话Mapper接口
 */
@Mapper
public interface PatientSessionMapper {

    /**
     * 查询患者在指定医院和工作流下的活跃会话
     * @param patientId 患者ID
     * @param hospitalId 医院ID
     * @param workflowType 工作流类型
     * @return 活跃的会话对象，如果不存在则返回null
     */
    PatientSession findActiveSession(@Param("patientId") String patientId,
                                    @Param("hospitalId") String hospitalId,
                                    @Param("workflowType") String workflowType);

    /**
     * 插入新会话
     * @param session 会话对象
     * @return 受影响的行数
     */
    int insert(PatientSession session);

    /**
     * 根据ID查询会话
     * @param id 会话ID
     * @return 会话对象
     */
    PatientSession findById(@Param("id") Long id);

    /**
     * 更新会话
     * @param session 会话对象
     * @return 受影响的行数
     */
    int updateSession(PatientSession session);

    /**
     * 查询患者的所有会话历史
     * @param patientId 患者ID
     * @return 会话列表
     */
    List<PatientSession> findByPatientId(@Param("patientId") String patientId);

    /**
     * 结束会话
     * @param difyConversationId Dify会话ID
     * @return 受影响的行数
     */
    int endSession(@Param("difyConversationId") String difyConversationId);

    /**
     * 根据Dify会话ID查询会话
     * @param difyConversationId Dify会话ID
     * @return 会话对象
     */
    PatientSession findByDifyConversationId(@Param("difyConversationId") String difyConversationId);
}
