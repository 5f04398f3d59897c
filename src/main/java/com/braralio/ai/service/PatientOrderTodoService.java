package com.braralio.ai.service;

import com.braralio.ai.model.PatientOrderTodo;

import java.util.List;

/**
 * 患者列表待办服务接口
 * 提供待办事项新增、更新、状态变更的方法
 */
public interface PatientOrderTodoService {

    /**
     * 新增待办事项
     * @param patientOrderTodo 待办实体
     * @return 新增后的待办实体
     */
    PatientOrderTodo create(PatientOrderTodo patientOrderTodo);

    /**
     * 根据ID获取待办
     * @param id 待办ID
     * @return 待办实体
     */
    PatientOrderTodo getById(Long id);

    /**
     * 根据订单类型和源ID获取待办
     * @param orderType 订单类型
     * @param sourceId 源ID
     * @return 待办实体
     */
    PatientOrderTodo getByOrderTypeAndSourceId(String orderType, String sourceId);

    /**
     * 根据患者ID获取待办列表
     * @param patientId 患者ID
     * @return 待办列表
     */
    List<PatientOrderTodo> getByPatientId(String patientId);

    /**
     * 根据患者ID和状态获取待办列表
     * @param patientId 患者ID
     * @param status 待办状态
     * @return 待办列表
     */
    List<PatientOrderTodo> getByPatientIdAndStatus(String patientId, Integer status);

    /**
     * 根据状态获取待办列表
     * @param status 待办状态
     * @return 待办列表
     */
    List<PatientOrderTodo> getByStatus(Integer status);

    /**
     * 获取待办列表（支持分页和筛选）
     * @param patientId 患者ID（可选）
     * @param status 待办状态（可选）
     * @param page 页码
     * @param size 每页大小
     * @return 待办列表
     */
    List<PatientOrderTodo> getByCondition(String patientId, Integer status, int page, int size);

    /**
     * 更新待办事项
     * @param patientOrderTodo 待办实体
     * @return 是否更新成功
     */
    boolean update(PatientOrderTodo patientOrderTodo);

    /**
     * 更新待办状态
     * @param id 待办ID
     * @param status 新状态
     * @return 是否更新成功
     */
    boolean updateStatus(Long id, Integer status);

    /**
     * 根据订单类型和源ID更新待办状态
     * @param orderType 订单类型
     * @param sourceId 源ID
     * @param status 新状态
     * @return 是否更新成功
     */
    boolean updateStatusByOrderTypeAndSourceId(String orderType, String sourceId, Integer status);

    /**
     * 删除待办事项
     * @param id 待办ID
     * @return 是否删除成功
     */
    boolean deleteById(Long id);

    /**
     * 根据订单类型和源ID删除待办事项
     * @param orderType 订单类型
     * @param sourceId 源ID
     * @return 是否删除成功
     */
    boolean deleteByOrderTypeAndSourceId(String orderType, String sourceId);

    /**
     * 统计待办数量
     * @param patientId 患者ID（可选）
     * @param status 待办状态（可选）
     * @return 待办数量
     */
    long countByCondition(String patientId, Integer status);
}
