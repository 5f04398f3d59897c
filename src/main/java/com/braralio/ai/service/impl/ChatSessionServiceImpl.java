/*
 * Manages chat session rows through ChatSessionMapper and links each local user and hospital to a
 * Dify user ID obtained from DifyUserMappingService. createOrGetSession reuses a session found by
 * its Dify conversation ID or creates one with generated IDs and a placeholder title.
 * updateLastMessage then adds one to the stored message count, and on the first user message it
 * replaces the placeholder with a title generated from the message text. Archiving and deleting
 * both change a status code through one mapper call. Reads, counts and creation log failures and
 * rethrow them wrapped in RuntimeException, while the update methods log them and return false or
 * nothing.
 */
package com.braralio.ai.service.impl;

import com.braralio.ai.mapper.ChatSessionMapper;
import com.braralio.ai.model.ChatSession;
import com.braralio.ai.service.ChatSessionService;
import com.braralio.ai.service.DifyUserMappingService;
import com.braralio.ai.util.NumericIdGenerator;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 聊天会话服务实现类
 */
@Service
public class ChatSessionServiceImpl implements ChatSessionService {
    
    private static final Logger logger = LoggerFactory.getLogger(ChatSessionServiceImpl.class);
    
    private final ChatSessionMapper sessionMapper;
    private final DifyUserMappingService mappingService;
    
    public ChatSessionServiceImpl(ChatSessionMapper sessionMapper, DifyUserMappingService mappingService) {
        this.sessionMapper = sessionMapper;
        this.mappingService = mappingService;
    }
    
    /**
     * A null or blank Dify conversation ID skips the lookup and always creates a new session. A
     * non-blank ID returns the stored session when one exists, so repeated calls with the same ID
     * reuse one row.
     */
    @Override
    @Transactional
    public ChatSession createOrGetSession(String userId, String hospitalId, String difyConversationId) {
        try {
            // 尝试根据Dify对话ID查找现有会话
            if (difyConversationId != null && !difyConversationId.trim().isEmpty()) {
                ChatSession existingSession = sessionMapper.getSessionByDifyConversationId(difyConversationId);
                if (existingSession != null) {
                    logger.debug("找到现有会话: sessionId={}, difyConversationId={}", 
                        existingSession.getId(), difyConversationId);
                    return existingSession;
                }
            }
            
            // 获取Dify用户ID
            String difyUserId = mappingService.getDifyUserId(userId, hospitalId);
            
            // 创建新会话
            ChatSession newSession = new ChatSession(userId, hospitalId, difyConversationId, difyUserId);
            
            // 生成ID和视图ID
            newSession.setId(NumericIdGenerator.generate9NumericId());
            newSession.setViewId(NumericIdGenerator.generateViewId());
            newSession.setSessionTitle("新对话"); // 默认标题，后续会在首次发送消息时更新
            
            // 插入数据库
            sessionMapper.insertChatSession(newSession);
            
            logger.info("创建新聊天会话: sessionId={}, userId={}, hospitalId={}, difyConversationId={}", 
                newSession.getId(), userId, hospitalId, difyConversationId);
            
            // Returns the in-memory entity that was inserted rather than a re-read row, unlike
            // ChatServiceImpl.saveMessage.
            return newSession;
            
        } catch (Exception e) {
            logger.error("创建或获取会话失败: userId={}, hospitalId={}, difyConversationId={}", 
                userId, hospitalId, difyConversationId, e);
            // Any failure, including one from the mapping service, is logged with its cause and
            // rethrown as a RuntimeException carrying only the message text. Because that
            // exception is unchecked, Spring's default rule rolls back the transaction.
            throw new RuntimeException("创建会话失败: " + e.getMessage());
        }
    }
    
    @Override
    public ChatSession getSessionByDifyConversationId(String difyConversationId) {
        try {
            return sessionMapper.getSessionByDifyConversationId(difyConversationId);
        } catch (Exception e) {
            logger.error("根据Dify对话ID获取会话失败: difyConversationId={}", difyConversationId, e);
            throw new RuntimeException("获取会话失败: " + e.getMessage());
        }
    }
    
    @Override
    public List<ChatSession> getSessionsByUser(String userId, String hospitalId, int page, int size) {
        try {
            // Zero-based paging: page 0 with size 10 gives offset 0, and page 3 with size 10 gives
            // offset 30.
            int offset = page * size;
            List<ChatSession> sessions = sessionMapper.getSessionsByUserAndHospital(userId, hospitalId, size, offset);
            
            logger.info("获取用户会话列表成功: userId={}, hospitalId={}, page={}, size={}, count={}", 
                userId, hospitalId, page, size, sessions.size());
            
            return sessions;
            
        } catch (Exception e) {
            logger.error("获取用户会话列表失败: userId={}, hospitalId={}", userId, hospitalId, e);
            throw new RuntimeException("获取会话列表失败: " + e.getMessage());
        }
    }
    
    @Override
    public List<ChatSession> getSessionsByHospital(String hospitalId, int page, int size) {
        try {
            // Uses the same zero-based offset rule as getSessionsByUser.
            int offset = page * size;
            List<ChatSession> sessions = sessionMapper.getSessionsByHospital(hospitalId, size, offset);
            
            logger.info("获取医院会话列表成功: hospitalId={}, page={}, size={}, count={}", 
                hospitalId, page, size, sessions.size());
            
            return sessions;
            
        } catch (Exception e) {
            logger.error("获取医院会话列表失败: hospitalId={}", hospitalId, e);
            throw new RuntimeException("获取医院会话列表失败: " + e.getMessage());
        }
    }
    
    @Override
    @Transactional
    public void updateLastMessage(String sessionId, String message, String messageType) {
        try {
            // 获取会话信息以更新消息计数
            ChatSession session = sessionMapper.getSessionById(sessionId);
            // A missing session is only logged, and nothing is created or updated.
            if (session == null) {
                logger.warn("会话不存在，无法更新最后消息: sessionId={}", sessionId);
                return;
            }
            
            // 增加消息计数
            Integer newCount = (session.getMessageCount() != null ? session.getMessageCount() : 0) + 1;
            
            // 如果是用户的第一条消息，生成会话标题
            if (newCount == 1 && "user".equals(messageType)) {
                // Reached only when the incremented count is 1 and the type equals "user" exactly,
                // case-sensitive. A null stored count is treated as 0, so the first user message
                // of a fresh session lands here. updateLastMessage is applied to the entity in
                // memory, and the whole entity is then written through updateSession so the new
                // title is saved with it.
                String title = mappingService.generateSessionTitle(message);
                session.setSessionTitle(title);
                session.updateLastMessage(message, messageType);
                sessionMapper.updateSession(session);
            } else {
                // Every other case uses a targeted update that receives the new count explicitly,
                // for example a stored count of 4 written as 5, or a first message whose type is
                // not "user".
                sessionMapper.updateLastMessage(sessionId, message, messageType, newCount);
            }
            
            logger.debug("更新会话最后消息成功: sessionId={}, messageType={}, count={}", 
                sessionId, messageType, newCount);
            
        } catch (Exception e) {
            // Exceptions stop here: they are logged but not rethrown, so a failed bookkeeping
            // update never reaches the caller.
            logger.error("更新会话最后消息失败: sessionId={}", sessionId, e);
            // 不抛出异常
        }
    }
    
    @Override
    @Transactional
    public boolean updateSessionTitle(String sessionId, String title) {
        try {
            // Loads the session first, so a missing one returns false before any write. The whole
            // entity is then saved with only the title changed.
            ChatSession session = sessionMapper.getSessionById(sessionId);
            if (session == null) {
                logger.warn("会话不存在: sessionId={}", sessionId);
                return false;
            }
            
            session.setSessionTitle(title);
            int result = sessionMapper.updateSession(session);
            
            if (result > 0) {
                logger.info("更新会话标题成功: sessionId={}, title={}", sessionId, title);
                return true;
            } else {
                logger.warn("更新会话标题失败: sessionId={}", sessionId);
                return false;
            }
            
        } catch (Exception e) {
            logger.error("更新会话标题异常: sessionId={}, title={}", sessionId, title, e);
            return false;
        }
    }
    
    @Override
    @Transactional
    public boolean archiveSession(String sessionId) {
        try {
            // Status 1 marks the session archived. A result of 0 affected rows means no session
            // matched the ID and is reported as false.
            int result = sessionMapper.updateSessionStatus(sessionId, 1); // 1表示归档状态
            if (result > 0) {
                logger.info("归档会话成功: sessionId={}", sessionId);
                return true;
            } else {
                logger.warn("归档会话失败，会话不存在: sessionId={}", sessionId);
                return false;
            }
        } catch (Exception e) {
            logger.error("归档会话异常: sessionId={}", sessionId, e);
            return false;
        }
    }
    
    @Override
    @Transactional
    public boolean deleteSession(String sessionId) {
        try {
            // Uses the same status update as archiving, but with status 2 instead of 1.
            int result = sessionMapper.updateSessionStatus(sessionId, 2); // 2表示删除状态
            if (result > 0) {
                logger.info("删除会话成功: sessionId={}", sessionId);
                return true;
            } else {
                logger.warn("删除会话失败，会话不存在: sessionId={}", sessionId);
                return false;
            }
        } catch (Exception e) {
            logger.error("删除会话异常: sessionId={}", sessionId, e);
            return false;
        }
    }
    
    @Override
    public int countUserSessions(String userId, String hospitalId) {
        try {
            // Count failures are rethrown wrapped, unlike the update methods, which return false.
            return sessionMapper.countSessionsByUserAndHospital(userId, hospitalId);
        } catch (Exception e) {
            logger.error("统计用户会话数量失败: userId={}, hospitalId={}", userId, hospitalId, e);
            throw new RuntimeException("统计用户会话数量失败: " + e.getMessage());
        }
    }
    
    @Override
    public int countHospitalSessions(String hospitalId) {
        try {
            return sessionMapper.countSessionsByHospital(hospitalId);
        } catch (Exception e) {
            logger.error("统计医院会话数量失败: hospitalId={}", hospitalId, e);
            throw new RuntimeException("统计医院会话数量失败: " + e.getMessage());
        }
    }
}
