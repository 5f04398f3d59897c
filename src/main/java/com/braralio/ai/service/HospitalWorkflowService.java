package com.braralio.ai.service;

import com.braralio.ai.model.HospitalWorkflow;

import java.util.List;

/**
 * 医院工作流配置服务接口
 */
public interface HospitalWorkflowService {

    /**
     * 创建工作流配置
     * @param workflow 工作流配置
     * @return 创建的工作流配置
     */
    HospitalWorkflow createWorkflow(HospitalWorkflow workflow);

    /**
     * 根据医院ID获取工作流配置
     * @param hospitalId 医院ID
     * @return 工作流配置
     */
    HospitalWorkflow getWorkflowByHospitalId(String hospitalId);

    /**
     * 根据医院ID获取工作流配置列表
     * @param hospitalId 医院ID
     * @return 工作流配置列表
     */
    List<HospitalWorkflow> getWorkflowsByHospitalId(String hospitalId);

    /**
     * 根据医院ID和工作流类型获取配置
     * @param hospitalId 医院ID
     * @param workflowType 工作流类型
     * @return 工作流配置
     */
    HospitalWorkflow getWorkflowByHospitalIdAndType(String hospitalId, String workflowType);

    /**
     * 根据ID获取工作流配置
     * @param id 工作流配置ID
     * @return 工作流配置
     */
    HospitalWorkflow getWorkflowById(String id);

    /**
     * 获取所有启用的工作流配置
     * @return 工作流配置列表
     */
    List<HospitalWorkflow> getEnabledWorkflows();

    /**
     * 获取所有工作流配置
     * @param page 页码
     * @param size 每页大小
     * @return 工作流配置列表
     */
    List<HospitalWorkflow> getAllWorkflows(int page, int size);

    /**
     * 更新工作流配置
     * @param workflow 工作流配置
     * @return 是否更新成功
     */
    boolean updateWorkflow(HospitalWorkflow workflow);

    /**
     * 启用/禁用工作流配置
     * @param workflowId 工作流ID
     * @param status 状态 (0-禁用, 1-启用)
     * @return 是否操作成功
     */
    boolean updateWorkflowStatus(String workflowId, Integer status);

    /**
     * 删除工作流配置
     * @param workflowId 工作流ID
     * @return 是否删除成功
     */
    boolean deleteWorkflow(String workflowId);

    /**
     * 检查是否配置了工作流
     * @param hospitalId 医院ID
     * @return 是否配置了工作流
     */
    boolean hasWorkflowConfig(String hospitalId);
}
