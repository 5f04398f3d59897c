package com.braralio.ai.mapper;

import com.braralio.ai.model.HospitalWorkflow;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 医院工作流Mapper接口
 */
public interface HospitalWorkflowMapper {
    
    /**
     * 插入医院工作流配置
     * @param workflow 医院工作流配置
     */
    void insertHospitalWorkflow(HospitalWorkflow workflow);
    
    /**
     * 根据ID获取医院工作流配置
     * @param id 工作流配置ID
     * @return 医院工作流配置
     */
    HospitalWorkflow getWorkflowById(@Param("id") String id);
    
    /**
     * 根据医院ID获取工作流配置
     * @param hospitalId 医院ID
     * @return 医院工作流配置
     */
    HospitalWorkflow getWorkflowByHospitalId(@Param("hospitalId") String hospitalId);
    
    /**
     * 根据医院ID获取所有工作流配置
     * @param hospitalId 医院ID
     * @return 工作流配置列表
     */
    List<HospitalWorkflow> getWorkflowsByHospitalId(@Param("hospitalId") String hospitalId);
    
    /**
     * 根据医院ID和工作流类型获取工作流配置
     * @param hospitalId 医院ID
     * @param workflowType 工作流类型
     * @return 医院工作流配置
     */
    HospitalWorkflow getWorkflowByHospitalIdAndType(@Param("hospitalId") String hospitalId,
                                                     @Param("workflowType") String workflowType);
    
    /**
     * 获取所有启用的工作流配置
     * @return 工作流配置列表
     */
    List<HospitalWorkflow> getEnabledWorkflows();
    
    /**
     * 分页获取工作流配置
     * @param limit 限制数量
     * @param offset 偏移量
     * @return 工作流配置列表
     */
    List<HospitalWorkflow> getAllWorkflows(@Param("limit") int limit, @Param("offset") int offset);
    
    /**
     * 更新医院工作流配置
     * @param workflow 医院工作流配置
     * @return 更新的记录数
     */
    int updateWorkflow(HospitalWorkflow workflow);
    
    /**
     * 更新工作流状态
     * @param id 工作流配置ID
     * @param status 工作流状态
     * @return 更新的记录数
     */
    int updateWorkflowStatus(@Param("id") String id, @Param("status") Integer status);
    
    /**
     * 删除医院工作流配置
     * @param id 工作流配置ID
     * @return 删除的记录数
     */
    int deleteWorkflow(@Param("id") String id);
    
    /**
     * 统计医院工作流数量
     * @param hospitalId 医院ID
     * @return 工作流数量
     */
    int countByHospitalId(@Param("hospitalId") String hospitalId);
}
