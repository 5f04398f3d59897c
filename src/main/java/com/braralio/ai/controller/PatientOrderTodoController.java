package com.braralio.ai.controller;

import com.braralio.ai.model.BaseResponse;
import com.braralio.ai.model.PatientOrderTodo;
import com.braralio.ai.model.PatientOrderTodoRequest;
import com.braralio.ai.service.PatientOrderTodoService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 患者订单待办记录 Controller
 */
@RestController
@RequestMapping("/api/patient-order-todo")
@CrossOrigin(origins = "*")
public class PatientOrderTodoController {
    
    /**
     * A single static logger serves every handler; each one logs on entry, on success and on
     * failure, so one request usually produces two log lines.
     */
    private static final Logger logger = LoggerFactory.getLogger(PatientOrderTodoController.class);
    
    /**
     * Field-injected by Spring; every handler uses only this service and keeps no state of its own
     * between requests.
     */
    @Autowired
    private PatientOrderTodoService patientOrderTodoService;
    
    /**
     * 创建患者订单待办记录
     */
    @PostMapping
    public BaseResponse<PatientOrderTodo> create(@RequestBody PatientOrderTodo patientOrderTodo) {
        // The try wraps validation as well as the service call, so an exception raised anywhere
        // here becomes a "500" response instead of escaping the handler.
        try {
            logger.info("创建患者订单待办记录: orderType={}, sourceId={}, patientId={}", 
                patientOrderTodo.getOrderType(), patientOrderTodo.getSourceId(), patientOrderTodo.getPatientId());
            
            // 参数校验
            if (patientOrderTodo.getOrderType() == null || patientOrderTodo.getOrderType().isEmpty()) {
                // Each field is null-checked before isEmpty() so a missing field cannot throw. The
                // checks run in a fixed order, so a body missing all three fields gets only the
                // order type message.
                return BaseResponse.error("400", "订单类型不能为空");
            }
            if (patientOrderTodo.getSourceId() == null || patientOrderTodo.getSourceId().isEmpty()) {
                return BaseResponse.error("400", "源订单ID不能为空");
            }
            if (patientOrderTodo.getPatientId() == null || patientOrderTodo.getPatientId().isEmpty()) {
                return BaseResponse.error("400", "患者ID不能为空");
            }
            
            // The entity from the request body is passed on as it is; the returned object is
            // expected to carry the assigned id, which the next line logs.
            PatientOrderTodo result = patientOrderTodoService.create(patientOrderTodo);
            logger.info("创建患者订单待办记录成功: id={}", result.getId());
            return BaseResponse.success(result);
        } catch (Exception e) {
            // The full stack trace goes to the log, while the client sees only e.getMessage()
            // appended to a fixed prefix.
            logger.error("创建患者订单待办记录失败", e);
            return BaseResponse.error("500", "创建患者订单待办记录失败: " + e.getMessage());
        }
    }
    
    /**
     * 根据ID查询
     */
    @GetMapping("/{id}")
    public BaseResponse<PatientOrderTodo> getById(@PathVariable Long id) {
        try {
            logger.info("根据ID查询患者订单待办记录: id={}", id);
            PatientOrderTodo result = patientOrderTodoService.getById(id);
            // A null from the service is the only not-found signal here and maps to "404"; the
            // delete and update handlers report a missing record as "400".
            if (result == null) {
                return BaseResponse.error("404", "记录不存在");
            }
            logger.info("查询患者订单待办记录成功: id={}", id);
            return BaseResponse.success(result);
        } catch (Exception e) {
            logger.error("查询患者订单待办记录失败: id={}", id, e);
            return BaseResponse.error("500", "查询患者订单待办记录失败: " + e.getMessage());
        }
    }
    
    /**
     * 根据订单类型和源订单ID查询
     */
    @GetMapping("/order")
    public BaseResponse<PatientOrderTodo> getByOrderTypeAndSourceId(@RequestParam String orderType, 
                                                                       @RequestParam String sourceId) {
        try {
            logger.info("根据订单类型和源订单ID查询: orderType={}, sourceId={}", orderType, sourceId);
            // Both request parameters are required, so Spring rejects a request that lacks either
            // one before this method runs.
            PatientOrderTodo result = patientOrderTodoService.getByOrderTypeAndSourceId(orderType, sourceId);
            if (result == null) {
                return BaseResponse.error("404", "记录不存在");
            }
            logger.info("查询患者订单待办记录成功: orderType={}, sourceId={}", orderType, sourceId);
            return BaseResponse.success(result);
        } catch (Exception e) {
            logger.error("查询患者订单待办记录失败: orderType={}, sourceId={}", orderType, sourceId, e);
            return BaseResponse.error("500", "查询患者订单待办记录失败: " + e.getMessage());
        }
    }
    
    /**
     * 根据患者ID查询
     */
    @GetMapping("/patient/{patientId}")
    public BaseResponse<List<PatientOrderTodo>> getByPatientId(@PathVariable String patientId) {
        try {
            logger.info("根据患者ID查询患者订单待办记录: patientId={}", patientId);
            // An empty list is still a success; there is no "404" branch for a patient with no
            // records.
            List<PatientOrderTodo> result = patientOrderTodoService.getByPatientId(patientId);
            logger.info("查询患者订单待办记录成功: patientId={}, 数量={}", patientId, result.size());
            return BaseResponse.success(result);
        } catch (Exception e) {
            logger.error("查询患者订单待办记录失败: patientId={}", patientId, e);
            return BaseResponse.error("500", "查询患者订单待办记录失败: " + e.getMessage());
        }
    }
    
    /**
     * 根据患者ID和状态查询
     */
    @GetMapping("/patient/{patientId}/status/{status}")
    public BaseResponse<List<PatientOrderTodo>> getByPatientIdAndStatus(@PathVariable String patientId, 
                                                                          @PathVariable Integer status) {
        try {
            logger.info("根据患者ID和状态查询: patientId={}, status={}", patientId, status);
            // status is a path segment bound to Integer; a non-numeric segment fails binding
            // before this method runs, and no 0/1 check is applied on reads.
            List<PatientOrderTodo> result = patientOrderTodoService.getByPatientIdAndStatus(patientId, status);
            logger.info("查询患者订单待办记录成功: patientId={}, status={}, 数量={}", patientId, status, result.size());
            return BaseResponse.success(result);
        } catch (Exception e) {
            logger.error("查询患者订单待办记录失败: patientId={}, status={}", patientId, status, e);
            return BaseResponse.error("500", "查询患者订单待办记录失败: " + e.getMessage());
        }
    }
    
    /**
     * 根据状态查询
     */
    @GetMapping("/status/{status}")
    public BaseResponse<List<PatientOrderTodo>> getByStatus(@PathVariable Integer status) {
        try {
            logger.info("根据状态查询患者订单待办记录: status={}", status);
            // The returned list is passed through as it is, with no paging, unlike the condition
            // queries below.
            List<PatientOrderTodo> result = patientOrderTodoService.getByStatus(status);
            logger.info("查询患者订单待办记录成功: status={}, 数量={}", status, result.size());
            return BaseResponse.success(result);
        } catch (Exception e) {
            logger.error("查询患者订单待办记录失败: status={}", status, e);
            return BaseResponse.error("500", "查询患者订单待办记录失败: " + e.getMessage());
        }
    }
    
    /**
     * 根据条件分页查询（POST方式）
     * 参数通过请求体传入
     */
    @PostMapping("/query")
    public BaseResponse<List<PatientOrderTodo>> getByCondition(@RequestBody PatientOrderTodoRequest request) {
        try {
            // A missing page in the body falls back to 0 and a missing size to 20, matching the
            // GET variant's defaults. For example, {"page":2} gives page 2 and size 20.
            int page = request.getPage() != null ? request.getPage() : 0;
            // The size is not bounded here; any value the client sends reaches the service
            // unchanged.
            int size = request.getSize() != null ? request.getSize() : 20;
            
            logger.info("分页查询患者订单待办记录: patientId={}, status={}, page={}, size={}", 
                request.getPatientId(), request.getStatus(), page, size);
            // patientId and status may be null and are passed through unchanged; how a null
            // narrows the query is left to getByCondition.
            List<PatientOrderTodo> result = patientOrderTodoService.getByCondition(
                request.getPatientId(), request.getStatus(), page, size);
            logger.info("分页查询患者订单待办记录成功: 数量={}", result.size());
            return BaseResponse.success(result);
        } catch (Exception e) {
            logger.error("分页查询患者订单待办记录失败", e);
            return BaseResponse.error("500", "分页查询患者订单待办记录失败: " + e.getMessage());
        }
    }
    
    /**
     * 根据条件分页查询（GET方式）
     */
    @GetMapping
    public BaseResponse<List<PatientOrderTodo>> getByConditionGet(@RequestParam(required = false) String patientId,
                                                                    @RequestParam(required = false) Integer status,
                                                                    @RequestParam(defaultValue = "0") int page,
                                                                    @RequestParam(defaultValue = "20") int size) {
        // The defaultValue attributes give page 0 and size 20 when the parameters are absent, so
        // the GET and POST forms call the service the same way for an empty query.
        try {
            logger.info("分页查询患者订单待办记录: patientId={}, status={}, page={}, size={}", 
                patientId, status, page, size);
            // This is the same service call as the POST /query handler, so the two stay consistent
            // only while both pass the same four arguments.
            List<PatientOrderTodo> result = patientOrderTodoService.getByCondition(patientId, status, page, size);
            logger.info("分页查询患者订单待办记录成功: 数量={}", result.size());
            return BaseResponse.success(result);
        } catch (Exception e) {
            logger.error("分页查询患者订单待办记录失败", e);
            return BaseResponse.error("500", "分页查询患者订单待办记录失败: " + e.getMessage());
        }
    }
    
    /**
     * 更新患者订单待办记录
     */
    @PostMapping("/update")
    public BaseResponse<PatientOrderTodo> update(@RequestBody PatientOrderTodoRequest request) {
        try {
            logger.info("更新患者订单待办记录: id={}", request.getId());
            
            // Only the id is required for an update. The other fields may be null and are copied
            // as they are.
            if (request.getId() == null) {
                return BaseResponse.error("400", "ID不能为空");
            }
            
            // 转换为实体对象
            PatientOrderTodo patientOrderTodo = new PatientOrderTodo();
            // Just these five fields are copied into a fresh entity; the request's page and size
            // fields are not carried over.
            patientOrderTodo.setId(request.getId());
            patientOrderTodo.setOrderType(request.getOrderType());
            patientOrderTodo.setSourceId(request.getSourceId());
            patientOrderTodo.setPatientId(request.getPatientId());
            patientOrderTodo.setStatus(request.getStatus());
            
            // A false return is treated as "record not found" and answered with "400"; the
            // follow-up read below runs only after a true return.
            boolean success = patientOrderTodoService.update(patientOrderTodo);
            if (!success) {
                return BaseResponse.error("400", "更新失败，记录可能不存在");
            }
            
            // The record is read back after the write so the response shows the stored state
            // rather than the partly filled entity built above.
            PatientOrderTodo result = patientOrderTodoService.getById(request.getId());
            logger.info("更新患者订单待办记录成功: id={}", request.getId());
            return BaseResponse.success(result);
        } catch (Exception e) {
            logger.error("更新患者订单待办记录失败: id={}", request.getId(), e);
            return BaseResponse.error("500", "更新患者订单待办记录失败: " + e.getMessage());
        }
    }
    
    /**
     * 更新状态
     */
    @PostMapping("/update-status")
    public BaseResponse<String> updateStatus(@RequestBody PatientOrderTodoRequest request) {
        try {
            logger.info("更新患者订单待办记录状态: id={}, status={}", request.getId(), request.getStatus());
            
            // The checks run in order: id, then status null, then status range, so each failure
            // gets its own message.
            if (request.getId() == null) {
                return BaseResponse.error("400", "ID不能为空");
            }
            // The null check must come before the range check below, because comparing a null
            // Integer to 0 would unbox it and throw.
            if (request.getStatus() == null) {
                return BaseResponse.error("400", "状态不能为空");
            }
            // 验证状态值：0-待处理，1-已处理
            if (request.getStatus() != 0 && request.getStatus() != 1) {
                // Any status other than 0 or 1 is rejected here. For example, status 2 fails both
                // comparisons and gets this "400" without touching the service.
                return BaseResponse.error("400", "状态值无效，只能是0（待处理）或1（已处理）");
            }
            
            // Only the id and status reach the service; other request fields are ignored by this
            // endpoint.
            boolean success = patientOrderTodoService.updateStatus(request.getId(), request.getStatus());
            if (!success) {
                return BaseResponse.error("400", "更新失败，记录可能不存在");
            }
            
            logger.info("更新患者订单待办记录状态成功: id={}, status={}", request.getId(), request.getStatus());
            return BaseResponse.success("状态更新成功");
        } catch (Exception e) {
            logger.error("更新患者订单待办记录状态失败: id={}, status={}", request.getId(), request.getStatus(), e);
            return BaseResponse.error("500", "更新患者订单待办记录状态失败: " + e.getMessage());
        }
    }
    
    /**
     * 根据订单类型和源订单ID更新状态
     */
    @PostMapping("/update-status-by-order")
    public BaseResponse<String> updateStatusByOrderTypeAndSourceId(@RequestBody PatientOrderTodoRequest request) {
        try {
            logger.info("根据订单类型和源订单ID更新状态: orderType={}, sourceId={}, status={}", 
                request.getOrderType(), request.getSourceId(), request.getStatus());
            
            // This handler uses the same order type and source id checks as create, then the same
            // status null and range checks as update-status.
            if (request.getOrderType() == null || request.getOrderType().isEmpty()) {
                return BaseResponse.error("400", "订单类型不能为空");
            }
            if (request.getSourceId() == null || request.getSourceId().isEmpty()) {
                return BaseResponse.error("400", "源订单ID不能为空");
            }
            if (request.getStatus() == null) {
                return BaseResponse.error("400", "状态不能为空");
            }
            // 验证状态值
            if (request.getStatus() != 0 && request.getStatus() != 1) {
                return BaseResponse.error("400", "状态值无效，只能是0（待处理）或1（已处理）");
            }
            
            // The record is found by the order type and source id pair instead of by id. A false
            // return is reported as a possibly missing record.
            boolean success = patientOrderTodoService.updateStatusByOrderTypeAndSourceId(
                request.getOrderType(), request.getSourceId(), request.getStatus());
            if (!success) {
                return BaseResponse.error("400", "更新失败，记录可能不存在");
            }
            
            logger.info("更新患者订单待办记录状态成功: orderType={}, sourceId={}, status={}", 
                request.getOrderType(), request.getSourceId(), request.getStatus());
            return BaseResponse.success("状态更新成功");
        } catch (Exception e) {
            logger.error("更新患者订单待办记录状态失败: orderType={}, sourceId={}, status={}", 
                request.getOrderType(), request.getSourceId(), request.getStatus(), e);
            return BaseResponse.error("500", "更新患者订单待办记录状态失败: " + e.getMessage());
        }
    }
    
    /**
     * 删除患者订单待办记录
     */
    @PostMapping("/delete")
    public BaseResponse<String> deleteById(@RequestBody PatientOrderTodoRequest request) {
        try {
            logger.info("删除患者订单待办记录: id={}", request.getId());
            
            // Deletion by id needs only the id; the rest of the request body is ignored.
            if (request.getId() == null) {
                return BaseResponse.error("400", "ID不能为空");
            }
            
            // A false result is answered with "400" rather than "404", matching the update
            // handlers.
            boolean success = patientOrderTodoService.deleteById(request.getId());
            if (!success) {
                return BaseResponse.error("400", "删除失败，记录可能不存在");
            }
            
            logger.info("删除患者订单待办记录成功: id={}", request.getId());
            return BaseResponse.success("删除成功");
        } catch (Exception e) {
            logger.error("删除患者订单待办记录失败: id={}", request.getId(), e);
            return BaseResponse.error("500", "删除患者订单待办记录失败: " + e.getMessage());
        }
    }
    
    /**
     * 根据订单类型和源订单ID删除
     */
    @PostMapping("/delete-by-order")
    public BaseResponse<String> deleteByOrderTypeAndSourceId(@RequestBody PatientOrderTodoRequest request) {
        try {
            logger.info("根据订单类型和源订单ID删除: orderType={}, sourceId={}", 
                request.getOrderType(), request.getSourceId());
            
            // Both parts of the order key must be non-empty, so a delete cannot be issued with a
            // partial key.
            if (request.getOrderType() == null || request.getOrderType().isEmpty()) {
                return BaseResponse.error("400", "订单类型不能为空");
            }
            if (request.getSourceId() == null || request.getSourceId().isEmpty()) {
                return BaseResponse.error("400", "源订单ID不能为空");
            }
            
            // The service returns a single boolean for the pair, and this handler turns that flag
            // into either a success message or a "400".
            boolean success = patientOrderTodoService.deleteByOrderTypeAndSourceId(
                request.getOrderType(), request.getSourceId());
            if (!success) {
                return BaseResponse.error("400", "删除失败，记录可能不存在");
            }
            
            logger.info("删除患者订单待办记录成功: orderType={}, sourceId={}", 
                request.getOrderType(), request.getSourceId());
            return BaseResponse.success("删除成功");
        } catch (Exception e) {
            logger.error("删除患者订单待办记录失败: orderType={}, sourceId={}", 
                request.getOrderType(), request.getSourceId(), e);
            return BaseResponse.error("500", "删除患者订单待办记录失败: " + e.getMessage());
        }
    }
    
    /**
     * 统计总数（POST方式）
     * 参数通过请求体传入
     */
    @PostMapping("/count")
    public BaseResponse<Long> count(@RequestBody PatientOrderTodoRequest request) {
        try {
            logger.info("统计患者待办事项总数: patientId={}, status={}", 
                request.getPatientId(), request.getStatus());
            // Neither filter is validated, so both may be null and any status value, not only 0 or
            // 1, is passed to countByCondition.
            long count = patientOrderTodoService.countByCondition(request.getPatientId(), request.getStatus());
            logger.info("统计患者待办事项总数成功: count={}", count);
            return BaseResponse.success(count);
        } catch (Exception e) {
            logger.error("统计患者待办事项总数失败", e);
            return BaseResponse.error("500", "统计患者待办事项总数失败: " + e.getMessage());
        }
    }
    
    /**
     * 统计总数（GET方式）
     */
    @GetMapping("/count")
    public BaseResponse<Long> countGet(@RequestParam(required = false) String patientId,
                                        @RequestParam(required = false) Integer status) {
        try {
            logger.info("统计患者待办事项总数: patientId={}, status={}", patientId, status);
            // This has the same behaviour as the POST /count handler, with the filters read from
            // optional query parameters instead of the body.
            long count = patientOrderTodoService.countByCondition(patientId, status);
            logger.info("统计患者待办事项总数成功: count={}", count);
            return BaseResponse.success(count);
        } catch (Exception e) {
            logger.error("统计患者待办事项总数失败", e);
            return BaseResponse.error("500", "统计患者待办事项总数失败: " + e.getMessage());
        }
    }
}
