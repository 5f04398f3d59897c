package com.braralio.ai.mapper;

import com.braralio.ai.model.PatientOrderTodo;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 患者订单待办事项Mapper接口
 */
public interface PatientOrderTodoMapper {

    /**
     * 插入订单待办事项
     *
     * @param orderTodo 订单待办事项
     * @return 影响行数
     */
    int insert(PatientOrderTodo orderTodo);

    /**
     * 根据ID查询订单待办事项
     *
     * @param id 主键ID
     * @return 订单待办事项
     */
    PatientOrderTodo selectById(@Param("id") Long id);

    /**
     * 根据订单类型和来源ID查询订单待办事项
     *
     * @param orderType 订单类型
     * @param sourceId  来源ID
     * @return 订单待办事项
     */
    PatientOrderTodo selectByOrderTypeAndSourceId(@Param("orderType") String orderType,
                                                   @Param("sourceId") String sourceId);

    /**
     * 根据患者ID查询订单待办事项列表
     *
     * @param patientId 患者ID
     * @return 订单待办事项列表
     */
    List<PatientOrderTodo> selectByPatientId(@Param("patientId") String patientId);

    /**
     * 根据患者ID和状态查询订单待办事项列表
     *
     * @param patientId 患者ID
     * @param status    状态
     * @return 订单待办事项列表
     */
    List<PatientOrderTodo> selectByPatientIdAndStatus(@Param("patientId") String patientId,
                                                       @Param("status") Integer status);

    /**
     * 根据状态查询订单待办事项列表
     *
     * @param status 状态
     * @return 订单待办事项列表
     */
    List<PatientOrderTodo> selectByStatus(@Param("status") Integer status);

    /**
     * 查询所有订单待办事项（分页）
     *
     * @param patientId 患者ID（可选）
     * @param status    状态（可选）
     * @param limit     限制条数
     * @param offset    偏移量
     * @return 订单待办事项列表
     */
    List<PatientOrderTodo> selectByCondition(@Param("patientId") String patientId,
                                              @Param("status") Integer status,
                                              @Param("limit") int limit,
                                              @Param("offset") int offset);

    /**
     * 更新订单待办事项
     *
     * @param orderTodo 订单待办事项
     * @return 影响行数
     */
    int update(PatientOrderTodo orderTodo);

    /**
     * 更新订单状态
     *
     * @param id     主键ID
     * @param status 状态
     * @return 影响行数
     */
    int updateStatus(@Param("id") Long id, @Param("status") Integer status);

    /**
     * 根据来源ID和类型更新状态
     *
     * @param orderType 订单类型
     * @param sourceId  来源ID
     * @param status    新状态
     * @return 影响行数
     */
    int updateStatusByOrderTypeAndSourceId(@Param("orderType") String orderType,
                                            @Param("sourceId") String sourceId,
                                            @Param("status") Integer status);

    /**
     * 删除订单待办事项
     *
     * @param id 主键ID
     * @return 影响行数
     */
    int deleteById(@Param("id") Long id);

    /**
     * 根据来源ID删除订单待办事项
     *
     * @param orderType 订单类型
     * @param sourceId  来源ID
     * @return 影响行数
     */
    int deleteByOrderTypeAndSourceId(@Param("orderType") String orderType,
                                      @Param("sourceId") String sourceId);

    /**
     * 统计患者的订单待办事项数量
     *
     * @param patientId 患者ID
     * @param status    状态（可选）
     * @return 数量
     */
    long countByCondition(@Param("patientId") String patientId,
                         @Param("status") Integer status);
}
