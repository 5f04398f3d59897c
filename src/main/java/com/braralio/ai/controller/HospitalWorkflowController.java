/*
 * Exposes REST endpoints under /api/hospital-workflow to create, list, look up, update, enable or
 * disable, and delete per-hospital workflow configurations, handing each operation to
 * HospitalWorkflowService. Each endpoint wraps its work in try/catch and returns a BaseResponse.
 * The error code sits in the response body as a string: "404" when a lookup returns null, "400"
 * when the service reports false, and "500" for any exception, with the exception message
 * appended. The check endpoint also asks MultiWorkflowDifyService for a per-hospital info string.
 * The types endpoint builds a fixed list in memory and calls neither service.
 */
package com.braralio.ai.controller;

import com.braralio.ai.model.BaseResponse;
import com.braralio.ai.model.HospitalWorkflow;
import com.braralio.ai.service.HospitalWorkflowService;
import com.braralio.ai.service.MultiWorkflowDifyService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 医院工作流配置控制器
 * 提供多工作流配置管理的RESTful API接口
 */
@RestController
@RequestMapping("/api/hospital-workflow")
@CrossOrigin(origins = "*")
public class HospitalWorkflowController {

    /**
     * Shared by every endpoint. Calls pass a trailing exception after the {} placeholder
     * arguments, and SLF4J logs that exception with its stack trace instead of using it to fill a
     * placeholder.
     */
    private static final Logger logger = LoggerFactory.getLogger(HospitalWorkflowController.class);
    
    /**
     * Field injection: Spring fills this before any request reaches the controller, so the
     * handlers use it without null checks.
     */
    @Autowired
    private HospitalWorkflowService hospitalWorkflowService;
    
    /**
     * Used only by checkWorkflowConfig.
     */
    @Autowired
    private MultiWorkflowDifyService multiWorkflowDifyService;

    /**
     * 创建医院工作流配置
     */
    @PostMapping("/create")
    public BaseResponse<HospitalWorkflow> createWorkflow(@RequestBody HospitalWorkflow workflow) {
        // A missing body is rejected by Spring before this method runs, because @RequestBody is
        // required by default. The object is forwarded to the service as received, with no
        // validation here.
        try {
            logger.info("创建医院工作流配置: hospitalId={}, workflowName={}, workflowType={}", 
                       workflow.getHospitalId(), workflow.getWorkflowName(), workflow.getWorkflowType());
            
            // The id logged next comes from the object the service returns, so it shows whatever
            // id the service assigned, not anything sent by the client.
            HospitalWorkflow createdWorkflow = hospitalWorkflowService.createWorkflow(workflow);
            logger.info("创建医院工作流配置成功: id={}", createdWorkflow.getId());
            
            return BaseResponse.success(createdWorkflow);
        } catch (Exception e) {
            logger.error("创建医院工作流配置失败", e);
            // e.getMessage() can be null, in which case the text ends in "null". Every handler
            // builds its 500 message the same way.
            return BaseResponse.error("500", "创建工作流配置失败: " + e.getMessage());
        }
    }

    /**
     * 根据医院ID获取所有工作流配置
     */
    @GetMapping("/hospital/{hospitalId}")
    public BaseResponse<List<HospitalWorkflow>> getWorkflowsByHospitalId(@PathVariable String hospitalId) {
        try {
            logger.info("获取医院所有工作流配置: hospitalId={}", hospitalId);
            
            // Returns every configuration for the hospital. An empty list is still a success with
            // count=0. A null list would throw at size() and come back as a 500.
            List<HospitalWorkflow> workflows = hospitalWorkflowService.getWorkflowsByHospitalId(hospitalId);
            logger.info("获取医院工作流配置成功: hospitalId={}, count={}", hospitalId, workflows.size());
            
            return BaseResponse.success(workflows);
        } catch (Exception e) {
            logger.error("获取医院工作流配置失败: hospitalId={}", hospitalId, e);
            return BaseResponse.error("500", "获取工作流配置失败: " + e.getMessage());
        }
    }
    
    /**
     * 获取医院的默认工作流配置
     */
    @GetMapping("/hospital/{hospitalId}/default")
    public BaseResponse<HospitalWorkflow> getDefaultWorkflowByHospitalId(@PathVariable String hospitalId) {
        try {
            logger.info("获取医院默认工作流配置: hospitalId={}", hospitalId);
            
            // The controller treats whatever the one-argument service lookup returns as the
            // default; which record that is depends on the service.
            HospitalWorkflow workflow = hospitalWorkflowService.getWorkflowByHospitalId(hospitalId);
            if (workflow != null) {
                logger.info("获取医院默认工作流配置成功: hospitalId={}, workflowName={}", 
                           hospitalId, workflow.getWorkflowName());
                return BaseResponse.success(workflow);
            } else {
                logger.warn("未找到医院默认工作流配置: hospitalId={}", hospitalId);
                // Null means no record, so it becomes a "404" error rather than a success with a
                // null payload.
                return BaseResponse.error("404", "未找到医院工作流配置");
            }
        } catch (Exception e) {
            logger.error("获取医院默认工作流配置失败: hospitalId={}", hospitalId, e);
            return BaseResponse.error("500", "获取工作流配置失败: " + e.getMessage());
        }
    }
    
    /**
     * 根据医院ID和工作流类型查询工作流配置
     */
    @GetMapping("/hospital/{hospitalId}/type/{workflowType}")
    public BaseResponse<HospitalWorkflow> getWorkflowByHospitalIdAndType(
            @PathVariable String hospitalId, 
            @PathVariable String workflowType) {
        try {
            logger.info("获取医院指定类型工作流配置: hospitalId={}, workflowType={}", hospitalId, workflowType);
            
            // Both path segments go to the service as raw strings. Nothing here checks the type
            // against the list from /types, so an unknown type simply ends in the 404 branch.
            HospitalWorkflow workflow = hospitalWorkflowService.getWorkflowByHospitalIdAndType(hospitalId, workflowType);
            if (workflow != null) {
                logger.info("获取医院指定类型工作流配置成功: hospitalId={}, workflowType={}, workflowName={}", 
                           hospitalId, workflowType, workflow.getWorkflowName());
                return BaseResponse.success(workflow);
            } else {
                logger.warn("未找到医院指定类型工作流配置: hospitalId={}, workflowType={}", hospitalId, workflowType);
                return BaseResponse.error("404", "未找到指定类型的工作流配置");
            }
        } catch (Exception e) {
            logger.error("获取医院指定类型工作流配置失败: hospitalId={}, workflowType={}", hospitalId, workflowType, e);
            return BaseResponse.error("500", "获取工作流配置失败: " + e.getMessage());
        }
    }

    /**
     * 根据ID查询工作流配置
     */
    @GetMapping("/{id}")
    public BaseResponse<HospitalWorkflow> getWorkflowById(@PathVariable String id) {
        // GET /enabled, /all and /types do not reach this handler. Spring prefers the literal path
        // mappings over the {id} pattern.
        try {
            logger.info("根据ID获取工作流配置: id={}", id);
            
            HospitalWorkflow workflow = hospitalWorkflowService.getWorkflowById(id);
            if (workflow != null) {
                logger.info("根据ID获取工作流配置成功: id={}, workflowName={}", id, workflow.getWorkflowName());
                return BaseResponse.success(workflow);
            } else {
                logger.warn("未找到工作流配置: id={}", id);
                return BaseResponse.error("404", "未找到工作流配置");
            }
        } catch (Exception e) {
            logger.error("根据ID获取工作流配置失败: id={}", id, e);
            return BaseResponse.error("500", "获取工作流配置失败: " + e.getMessage());
        }
    }

    /**
     * 获取所有启用的工作流配置
     */
    @GetMapping("/enabled")
    public BaseResponse<List<HospitalWorkflow>> getEnabledWorkflows() {
        try {
            logger.info("获取所有启用的工作流配置");
            
            List<HospitalWorkflow> workflows = hospitalWorkflowService.getEnabledWorkflows();
            logger.info("获取启用的工作流配置成功: count={}", workflows.size());
            
            return BaseResponse.success(workflows);
        } catch (Exception e) {
            logger.error("获取启用的工作流配置失败", e);
            return BaseResponse.error("500", "获取工作流配置失败: " + e.getMessage());
        }
    }

    /**
     * 获取所有工作流配置（分页）
     */
    @GetMapping("/all")
    public BaseResponse<List<HospitalWorkflow>> getAllWorkflows(
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size) {
        // With no query parameters, page=0 and size=20 are passed on. Negative or zero values are
        // not checked here; how page and size map to rows is decided by the service.
        try {
            logger.info("获取所有工作流配置: page={}, size={}", page, size);
            
            List<HospitalWorkflow> workflows = hospitalWorkflowService.getAllWorkflows(page, size);
            logger.info("获取所有工作流配置成功: page={}, size={}, count={}", page, size, workflows.size());
            
            return BaseResponse.success(workflows);
        } catch (Exception e) {
            logger.error("获取所有工作流配置失败: page={}, size={}", page, size, e);
            return BaseResponse.error("500", "获取工作流配置失败: " + e.getMessage());
        }
    }

    /**
     * 更新工作流配置
     */
    @PutMapping("/update")
    public BaseResponse<String> updateWorkflow(@RequestBody HospitalWorkflow workflow) {
        try {
            logger.info("更新工作流配置: id={}, workflowName={}", workflow.getId(), workflow.getWorkflowName());
            
            // A false result (for example, nothing was updated) is reported as "400". A thrown
            // exception is reported as "500".
            boolean success = hospitalWorkflowService.updateWorkflow(workflow);
            if (success) {
                logger.info("更新工作流配置成功: id={}", workflow.getId());
                return BaseResponse.success("工作流配置更新成功");
            } else {
                logger.warn("更新工作流配置失败: id={}", workflow.getId());
                return BaseResponse.error("400", "工作流配置更新失败");
            }
        } catch (Exception e) {
            // The body is non-null here, because Spring rejects a missing one, so reading its id
            // while handling the exception does not throw again.
            logger.error("更新工作流配置异常: id={}", workflow.getId(), e);
            return BaseResponse.error("500", "工作流配置更新失败: " + e.getMessage());
        }
    }

    /**
     * 更新工作流状态（启用/禁用）
     */
    @PutMapping("/{id}/status")
    public BaseResponse<String> updateWorkflowStatus(@PathVariable String id, @RequestParam Integer status) {
        try {
            logger.info("更新工作流状态: id={}, status={}", id, status);
            
            // status is a required parameter. A missing or non-numeric value is rejected by Spring
            // before this method is called.
            boolean success = hospitalWorkflowService.updateWorkflowStatus(id, status);
            if (success) {
                // The Integer is unboxed and compared to 1. Only 1 produces "启用"; any other value,
                // such as 0 or 2, produces "禁用" in the message, whatever the service stored.
                String statusText = status == 1 ? "启用" : "禁用";
                logger.info("更新工作流状态成功: id={}, status={}", id, status);
                return BaseResponse.success("工作流" + statusText + "成功");
            } else {
                logger.warn("更新工作流状态失败: id={}, status={}", id, status);
                return BaseResponse.error("400", "工作流状态更新失败");
            }
        } catch (Exception e) {
            logger.error("更新工作流状态异常: id={}, status={}", id, status, e);
            return BaseResponse.error("500", "工作流状态更新失败: " + e.getMessage());
        }
    }

    /**
     * 删除工作流配置
     */
    @DeleteMapping("/{id}")
    public BaseResponse<String> deleteWorkflow(@PathVariable String id) {
        try {
            logger.info("删除工作流配置: id={}", id);
            
            // Like update, a false result is returned as "400" and an exception as "500".
            boolean success = hospitalWorkflowService.deleteWorkflow(id);
            if (success) {
                logger.info("删除工作流配置成功: id={}", id);
                return BaseResponse.success("工作流配置删除成功");
            } else {
                logger.warn("删除工作流配置失败: id={}", id);
                return BaseResponse.error("400", "工作流配置删除失败");
            }
        } catch (Exception e) {
            logger.error("删除工作流配置异常: id={}", id, e);
            return BaseResponse.error("500", "工作流配置删除失败: " + e.getMessage());
        }
    }
    
    /**
     * 检查医院是否有工作流配置
     */
    @GetMapping("/hospital/{hospitalId}/check")
    public BaseResponse<Map<String, Object>> checkWorkflowConfig(@PathVariable String hospitalId) {
        try {
            logger.info("检查医院工作流配置: hospitalId={}", hospitalId);
            
            // The two lookups are independent, so hasConfig and workflowInfo can disagree. An
            // exception from either one turns the whole response into a "500".
            boolean hasConfig = hospitalWorkflowService.hasWorkflowConfig(hospitalId);
            String workflowInfo = multiWorkflowDifyService.getWorkflowInfo(hospitalId);
            
            // Keys: "hasConfig" holds a boolean, and "workflowInfo" holds the service's string.
            // HashMap accepts a null value, so a null string is passed through as is.
            Map<String, Object> result = new HashMap<>();
            result.put("hasConfig", hasConfig);
            result.put("workflowInfo", workflowInfo);
            
            logger.info("检查医院工作流配置完成: hospitalId={}, hasConfig={}", hospitalId, hasConfig);
            return BaseResponse.success(result);
        } catch (Exception e) {
            logger.error("检查医院工作流配置失败: hospitalId={}", hospitalId, e);
            return BaseResponse.error("500", "检查工作流配置失败: " + e.getMessage());
        }
    }
    
    /**
     * 获取支持的工作流类型列表
     */
    @GetMapping("/types")
    public BaseResponse<List<Map<String, String>>> getWorkflowTypes() {
        try {
            // A new list and new maps are built on every call, so one caller's changes to the
            // response never reach another. The seven entries keep this insertion order in the
            // list (count=7 is logged). The key order inside each entry map follows HashMap and is
            // not fixed.
            List<Map<String, String>> types = new ArrayList<>();
            
            Map<String, String> general = new HashMap<>();
            // "value" is the identifier a client would send as workflowType; "label" and
            // "description" are display text.
            general.put("value", "general");
            general.put("label", "通用咨询");
            general.put("description", "通用医疗咨询服务");
            types.add(general);
            
            Map<String, String> emergency = new HashMap<>();
            emergency.put("value", "emergency");
            emergency.put("label", "急诊服务");
            emergency.put("description", "紧急医疗情况处理");
            types.add(emergency);
            
            Map<String, String> specialist = new HashMap<>();
            specialist.put("value", "specialist");
            specialist.put("label", "专科咨询");
            specialist.put("description", "专科医生咨询服务");
            types.add(specialist);
            
            Map<String, String> appointment = new HashMap<>();
            appointment.put("value", "appointment");
            appointment.put("label", "预约挂号");
            appointment.put("description", "医院预约挂号服务");
            types.add(appointment);
            
            Map<String, String> consultation = new HashMap<>();
            consultation.put("value", "consultation");
            consultation.put("label", "在线问诊");
            consultation.put("description", "在线医疗咨询服务");
            types.add(consultation);
            
            Map<String, String> guidance = new HashMap<>();
            guidance.put("value", "guidance");
            guidance.put("label", "就医指导");
            guidance.put("description", "就医流程指导服务");
            types.add(guidance);
            
            Map<String, String> health = new HashMap<>();
            health.put("value", "health");
            health.put("label", "健康管理");
            health.put("description", "健康管理咨询服务");
            types.add(health);
            
            // No service is called, so the catch below only handles unexpected runtime failures
            // while building the list.
            logger.info("获取工作流类型列表成功: count={}", types.size());
            return BaseResponse.success(types);
        } catch (Exception e) {
            logger.error("获取工作流类型列表失败", e);
            return BaseResponse.error("500", "获取工作流类型失败: " + e.getMessage());
        }
    }
}
