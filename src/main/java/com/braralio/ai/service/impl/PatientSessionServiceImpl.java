/*
 * Maps a patient, hospital and workflow type to a session record that holds a derived difyUserId
 * and an optional difyConversationId. getOrCreateSession reuses an active session only when it has
 * both an id and a difyUserId; otherwise it inserts a new session. The conversation id can be set
 * afterwards through updateDifyConversationId, and endSession closes a session by that
 * conversation id. The create, update and end methods wrap any failure in RuntimeException, while
 * the two finders log the failure and return null.
 */
package com.braralio.ai.service.impl;

import com.braralio.ai.mapper.PatientSessionMapper;
import com.braralio.ai.model.PatientSession;
import com.braralio.ai.service.PatientSessionService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 患者会话服务实现
 */
@Service
public class PatientSessionServiceImpl implements PatientSessionService {

    private static final Logger logger = LoggerFactory.getLogger(PatientSessionServiceImpl.class);

    /**
     * Field injection; this mapper is the only state the service holds.
     */
    @Autowired
    private PatientSessionMapper patientSessionMapper;

    @Override
    public PatientSession getOrCreateSession(String patientId, String hospitalId, String workflowType) {
        try {
            logger.info("获取或创建患者会话: patientId={}, hospitalId={}, workflowType={}", 
                patientId, hospitalId, workflowType);

            // 参数校验
            if (patientId == null || patientId.trim().isEmpty()) {
                // This is caught by the catch below and rethrown as a RuntimeException with a
                // prefixed message, so callers never see IllegalArgumentException itself.
                throw new IllegalArgumentException("患者ID不能为空");
            }
            if (hospitalId == null || hospitalId.trim().isEmpty()) {
                throw new IllegalArgumentException("医院ID不能为空");
            }
            if (workflowType == null || workflowType.trim().isEmpty()) {
                // A blank type defaults to "general", the same default that workflow creation
                // applies, so both sides look up the same type.
                workflowType = "general";
            }

            // 1. 查找该患者在该医院进行该类型咨询的活跃会话
            PatientSession existingSession = patientSessionMapper.findActiveSession(patientId, hospitalId, workflowType);
            
            if (existingSession != null) {
                // 2. 如果找到，验证会话数据完整性
                if (existingSession.getId() != null && existingSession.getDifyUserId() != null) {
                    logger.info("找到现有活跃会话: sessionId={}, difyUserId={}, difyConversationId={}", 
                        existingSession.getId(), existingSession.getDifyUserId(), existingSession.getDifyConversationId());
                    
                    // 3. 返回现有会话（difyConversationId可能为空，需要创建）
                    return existingSession;
                } else {
                    // The incomplete record is left untouched; a new row is inserted beside it.
                    logger.warn("现有会话数据不完整，将创建新会话: sessionId={}, difyUserId={}", 
                        existingSession.getId(), existingSession.getDifyUserId());
                    // 数据不完整，继续创建新会话
                }
            }

            // 4. 如果没找到或数据不完整，创建新会话记录
            // 生成difyUserId
            String difyUserId = generateDifyUserId(patientId, hospitalId);
            if (difyUserId == null || difyUserId.trim().isEmpty()) {
                throw new RuntimeException("生成DifyUserId失败");
            }
            
            PatientSession newSession = new PatientSession(patientId, difyUserId, null, hospitalId, workflowType);
            
            // A row count of zero or less is treated as failure and ends up in the catch block.
            int insertResult = patientSessionMapper.insert(newSession);
            if (insertResult <= 0) {
                throw new RuntimeException("插入患者会话记录失败");
            }
            
            // 验证插入后ID是否正常获取
            if (newSession.getId() == null) {
                // The id is expected to be filled in by the insert itself; without it, later calls
                // such as updateDifyConversationId have no key to use.
                throw new RuntimeException("插入后未能获取会话ID");
            }
            
            logger.info("创建新的患者会话: sessionId={}, difyUserId={}", 
                newSession.getId(), newSession.getDifyUserId());
            
            return newSession;
        } catch (Exception e) {
            logger.error("获取或创建患者会话失败: patientId={}, hospitalId={}, workflowType={}", 
                patientId, hospitalId, workflowType, e);
            // Unlike the other write methods, this wrapper keeps the original exception as its
            // cause.
            throw new RuntimeException("获取或创建患者会话失败: " + e.getMessage(), e);
        }
    }

    @Override
    public void updateDifyConversationId(Long sessionId, String difyConversationId) {
        try {
            logger.info("更新Dify会话ID: sessionId={}, difyConversationId={}", sessionId, difyConversationId);
            
            // Read-modify-write: the whole record is loaded, one field is changed and the record
            // is written back. A missing session is only logged, with no exception.
            PatientSession session = patientSessionMapper.findById(sessionId);
            if (session != null) {
                session.setDifyConversationId(difyConversationId);
                patientSessionMapper.updateSession(session);
                logger.info("Dify会话ID更新成功: sessionId={}", sessionId);
            } else {
                logger.warn("未找到会话记录: sessionId={}", sessionId);
            }
        } catch (Exception e) {
            logger.error("更新Dify会话ID失败: sessionId={}, difyConversationId={}", 
                sessionId, difyConversationId, e);
            // The cause is dropped here, so only its message survives in the rethrown exception.
            throw new RuntimeException("更新Dify会话ID失败: " + e.getMessage());
        }
    }

    @Override
    public void endSession(String difyConversationId) {
        try {
            logger.info("结束患者会话: difyConversationId={}", difyConversationId);
            
            // A null or blank id is rejected before any mapper call and, through the catch,
            // reaches callers as a RuntimeException.
            if (difyConversationId == null || difyConversationId.trim().isEmpty()) {
                throw new IllegalArgumentException("Dify会话ID不能为空");
            }
            
            int updated = patientSessionMapper.endSession(difyConversationId);
            // Zero updated rows means no session matched; this is logged as a warning rather than
            // treated as an error.
            if (updated > 0) {
                logger.info("患者会话结束成功: difyConversationId={}", difyConversationId);
            } else {
                logger.warn("未找到要结束的会话: difyConversationId={}", difyConversationId);
            }
        } catch (Exception e) {
            logger.error("结束患者会话失败: difyConversationId={}", difyConversationId, e);
            throw new RuntimeException("结束患者会话失败: " + e.getMessage());
        }
    }

    @Override
    public PatientSession findActiveSession(String patientId, String hospitalId, String workflowType) {
        try {
            // Unlike getOrCreateSession, there is no blank check or "general" default here, so a
            // null type goes straight to the mapper.
            return patientSessionMapper.findActiveSession(patientId, hospitalId, workflowType);
        } catch (Exception e) {
            logger.error("查找活跃会话失败: patientId={}, hospitalId={}, workflowType={}", 
                patientId, hospitalId, workflowType, e);
            return null;
        }
    }

    @Override
    public PatientSession findByDifyConversationId(String difyConversationId) {
        try {
            return patientSessionMapper.findByDifyConversationId(difyConversationId);
        } catch (Exception e) {
            logger.error("根据Dify会话ID查找会话失败: difyConversationId={}", difyConversationId, e);
            // null here means either "no such session" or a failed query.
            return null;
        }
    }

    /**
     * 生成Dify用户ID
     */
    private String generateDifyUserId(String patientId, String hospitalId) {
        // Deterministic: patientId "123" and hospitalId "H9" give "patient_123_H9". The workflow
        // type is not part of it, so every session of that patient at that hospital shares one
        // difyUserId.
        return "patient_" + patientId + "_" + hospitalId;
    }
}
