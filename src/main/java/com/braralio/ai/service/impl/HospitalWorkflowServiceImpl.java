/*
 * Manages per-hospital workflow configuration records through HospitalWorkflowMapper, which is the
 * only state the class holds. createWorkflow turns a blank type into "general", asks the mapper
 * whether that hospital already has that type, and then assigns generated IDs, timestamps and
 * defaults before inserting. Lookup, update, delete and existence methods log failures and return
 * null, an empty list or false. createWorkflow, getEnabledWorkflows and getAllWorkflows instead
 * rethrow failures as RuntimeException. Methods that write run under Spring transactions.
 */
package com.braralio.ai.service.impl;

import com.braralio.ai.mapper.HospitalWorkflowMapper;
import com.braralio.ai.model.HospitalWorkflow;
import com.braralio.ai.service.HospitalWorkflowService;
import com.braralio.ai.util.NumericIdGenerator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class HospitalWorkflowServiceImpl implements HospitalWorkflowService {
    
    private static final Logger logger = LoggerFactory.getLogger(HospitalWorkflowServiceImpl.class);
    
    /**
     * Injected through the constructor and never reassigned, so every method goes through the same
     * mapper.
     */
    private final HospitalWorkflowMapper workflowMapper;
    
    public HospitalWorkflowServiceImpl(HospitalWorkflowMapper workflowMapper) {
        this.workflowMapper = workflowMapper;
    }
    
    @Override
    @Transactional
    public HospitalWorkflow createWorkflow(HospitalWorkflow workflow) {
        try {
            // 1. 检查同一医院的同一工作流类型是否已存在（未指定类型时按默认类型检查）
            if (workflow.getWorkflowType() == null || workflow.getWorkflowType().trim().isEmpty()) {
                // The default is applied before the duplicate lookup, so a type of null or "  " is
                // both checked and stored as "general".
                workflow.setWorkflowType("general");
            }
            HospitalWorkflow existingWorkflow = workflowMapper.getWorkflowByHospitalIdAndType(
                workflow.getHospitalId(), workflow.getWorkflowType());
            // This exception is caught by the surrounding catch and thrown again, so the caller
            // sees the message prefixed with "创建工作流配置失败: ".
            if (existingWorkflow != null) {
                logger.warn("医院已存在该类型的工作流配置: hospitalId={}, workflowType={}", 
                    workflow.getHospitalId(), workflow.getWorkflowType());
                throw new RuntimeException("该医院已存在" + workflow.getWorkflowType() + "类型的工作流配置");
            }
            
            // 2. 生成9位纯数字ID
            workflow.setId(NumericIdGenerator.generate9NumericId());
            
            // 3. 生成展示ID
            workflow.setViewId(NumericIdGenerator.generateViewId());
            
            // 4. 设置默认值
            workflow.setCreateTime(new Date());
            workflow.setUpdateTime(new Date());
            // Only null values are replaced, so a caller-supplied status or priority, including 0,
            // is kept as given.
            if (workflow.getStatus() == null) {
                workflow.setStatus(1);
            }
            if (workflow.getPriority() == null) {
                workflow.setPriority(100);
            }
            // A null or whitespace-only URL is stored as the empty string, so this field reaches
            // the insert as non-null.
            if (workflow.getDifyApiUrl() == null || workflow.getDifyApiUrl().trim().isEmpty()) {
                workflow.setDifyApiUrl("");
            }
            
            // 5. 插入数据库
            workflowMapper.insertHospitalWorkflow(workflow);
            
            logger.info("创建医院工作流配置成功: hospitalId={}, workflowName={}", 
                workflow.getHospitalId(), workflow.getWorkflowName());
            
            // Returns the caller's own object, which now carries the generated id, viewId,
            // timestamps and defaults.
            return workflow;
        } catch (Exception e) {
            logger.error("创建医院工作流配置失败: hospitalId={}", 
                workflow.getHospitalId(), e);
            // The new exception keeps only the message and drops the cause. Because it leaves a
            // @Transactional method as a RuntimeException, Spring rolls back the transaction by
            // default.
            throw new RuntimeException("创建工作流配置失败: " + e.getMessage());
        }
    }
    
    @Override
    public HospitalWorkflow getWorkflowByHospitalId(String hospitalId) {
        try {
            // Returns a single record for the hospital whatever its type; which row that is
            // depends on the mapper query.
            HospitalWorkflow workflow = workflowMapper.getWorkflowByHospitalId(hospitalId);
            if (workflow != null) {
                logger.debug("获取医院工作流配置成功: hospitalId={}, workflowName={}", 
                    hospitalId, workflow.getWorkflowName());
            } else {
                logger.warn("未找到医院工作流配置: hospitalId={}", hospitalId);
            }
            return workflow;
        } catch (Exception e) {
            logger.error("获取医院工作流配置失败: hospitalId={}", hospitalId, e);
            // A null result covers both "not found" and a failed query, so callers cannot tell the
            // two apart.
            return null;
        }
    }
    
    @Override
    public List<HospitalWorkflow> getWorkflowsByHospitalId(String hospitalId) {
        try {
            // If the mapper returned null, size() would throw below, and the catch would turn that
            // into an empty list.
            List<HospitalWorkflow> workflows = workflowMapper.getWorkflowsByHospitalId(hospitalId);
            logger.debug("获取医院所有工作流配置成功: hospitalId={}, count={}", 
                hospitalId, workflows.size());
            return workflows;
        } catch (Exception e) {
            logger.error("获取医院所有工作流配置失败: hospitalId={}", hospitalId, e);
            return new ArrayList<>();
        }
    }
    
    @Override
    public HospitalWorkflow getWorkflowByHospitalIdAndType(String hospitalId, String workflowType) {
        try {
            HospitalWorkflow workflow = workflowMapper.getWorkflowByHospitalIdAndType(hospitalId, workflowType);
            if (workflow != null) {
                logger.debug("获取医院指定类型工作流配置成功: hospitalId={}, workflowType={}, workflowName={}", 
                    hospitalId, workflowType, workflow.getWorkflowName());
            } else {
                logger.warn("未找到医院指定类型工作流配置: hospitalId={}, workflowType={}", 
                    hospitalId, workflowType);
            }
            return workflow;
        } catch (Exception e) {
            logger.error("获取医院指定类型工作流配置失败: hospitalId={}, workflowType={}", 
                hospitalId, workflowType, e);
            return null;
        }
    }
    
    @Override
    public HospitalWorkflow getWorkflowById(String id) {
        try {
            // A miss is not logged here, unlike the other lookups, and both a miss and an error
            // yield null.
            return workflowMapper.getWorkflowById(id);
        } catch (Exception e) {
            logger.error("根据ID获取工作流配置失败: id={}", id, e);
            return null;
        }
    }
    
    @Override
    public List<HospitalWorkflow> getEnabledWorkflows() {
        try {
            List<HospitalWorkflow> workflows = workflowMapper.getEnabledWorkflows();
            // Unlike the lookup methods, a failure here propagates to the caller instead of
            // producing an empty list.
            logger.info("获取启用的工作流配置成功，数量: {}", workflows.size());
            return workflows;
        } catch (Exception e) {
            logger.error("获取启用的工作流配置失败", e);
            throw new RuntimeException("获取工作流配置失败: " + e.getMessage());
        }
    }
    
    @Override
    public List<HospitalWorkflow> getAllWorkflows(int page, int size) {
        try {
            // Pages are zero-based: page 2 with size 20 gives offset 40. Note that the mapper
            // receives size first and offset second.
            int offset = page * size;
            List<HospitalWorkflow> workflows = workflowMapper.getAllWorkflows(size, offset);
            logger.info("获取工作流配置列表成功: page={}, size={}, count={}", 
                page, size, workflows.size());
            return workflows;
        } catch (Exception e) {
            logger.error("获取工作流配置列表失败: page={}, size={}", page, size, e);
            throw new RuntimeException("获取工作流配置列表失败: " + e.getMessage());
        }
    }
    
    @Override
    @Transactional
    public boolean updateWorkflow(HospitalWorkflow workflow) {
        try {
            // 更新时间
            workflow.setUpdateTime(new Date());
            
            int result = workflowMapper.updateWorkflow(workflow);
            // result is the affected-row count; 0 means no record matched the workflow's id.
            if (result > 0) {
                logger.info("更新工作流配置成功: id={}, hospitalId={}", 
                    workflow.getId(), workflow.getHospitalId());
                return true;
            } else {
                logger.warn("更新工作流配置失败，未找到记录: id={}", workflow.getId());
                return false;
            }
        } catch (Exception e) {
            logger.error("更新工作流配置异常: id={}", workflow.getId(), e);
            // The exception is swallowed and never leaves the method, so Spring does not mark the
            // transaction for rollback.
            return false;
        }
    }
    
    @Override
    @Transactional
    public boolean updateWorkflowStatus(String id, Integer status) {
        try {
            // The status value is passed through unchecked; only the row count decides the result.
            int result = workflowMapper.updateWorkflowStatus(id, status);
            if (result > 0) {
                logger.info("更新工作流状态成功: id={}, status={}", id, status);
                return true;
            } else {
                logger.warn("更新工作流状态失败，未找到记录: id={}", id);
                return false;
            }
        } catch (Exception e) {
            logger.error("更新工作流状态异常: id={}, status={}", id, status, e);
            return false;
        }
    }
    
    @Override
    @Transactional
    public boolean deleteWorkflow(String id) {
        try {
            // Same pattern as the updates: true only when at least one row was removed. A missing
            // id and an error both give false.
            int result = workflowMapper.deleteWorkflow(id);
            if (result > 0) {
                logger.info("删除工作流配置成功: id={}", id);
                return true;
            } else {
                logger.warn("删除工作流配置失败，未找到记录: id={}", id);
                return false;
            }
        } catch (Exception e) {
            logger.error("删除工作流配置异常: id={}", id, e);
            return false;
        }
    }
    
    @Override
    public boolean hasWorkflowConfig(String hospitalId) {
        try {
            int count = workflowMapper.countByHospitalId(hospitalId);
            // A failed count also reports false, the same as a hospital with no configuration.
            return count > 0;
        } catch (Exception e) {
            logger.error("检查医院工作流配置失败: hospitalId={}", hospitalId, e);
            return false;
        }
    }
}
