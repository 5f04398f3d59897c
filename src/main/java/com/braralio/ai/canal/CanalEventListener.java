package com.braralio.ai.canal;

import com.alibaba.otter.canal.protocol.CanalEntry;
import com.braralio.ai.model.PatientOrderTodo;
import com.braralio.ai.service.PatientOrderTodoService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Canal事件监听器
 * 处理Canal订阅的各种表变更事件
 */
@Component
public class CanalEventListener {

    /**
     * Shared by every method. Dispatch and outcome messages go out at info, warn or error, while
     * the full column dumps from logColumnData go only at debug.
     */
    private static final Logger log = LoggerFactory.getLogger(CanalEventListener.class);

    /**
     * The one collaborator of the class. Each per-table handler calls getByOrderTypeAndSourceId
     * first, then either update on the record it found or create on a new one. It is
     * field-injected by Spring, so the listener works only when obtained as a bean, not when built
     * with new.
     */
    @Autowired
    private PatientOrderTodoService patientOrderTodoService;

    /**
     * 处理Canal事件
     * @param entry Canal Entry对象
     */
    public void onEvent(CanalEntry.Entry entry) {
        // This catch covers header reads, RowChange decoding and dispatch. A store value that
        // fails to decode is therefore logged and the whole entry dropped instead of being thrown
        // to whatever feeds entries in. Failures inside the per-table handlers never reach here,
        // because each one catches its own.
        try {
            // Schema, table and event type are read once from the header and applied to every row
            // in the entry. One entry describes one table and one kind of change.
            String database = entry.getHeader().getSchemaName();
            String table = entry.getHeader().getTableName();
            CanalEntry.EventType eventType = entry.getHeader().getEventType();

            log.info("收到Canal事件 - 数据库: [{}], 表: [{}], 事件类型: {}", database, table, eventType);
            
            // 特别记录followup_plan_provide_detail表的事件
            if ("followup_plan_provide_detail".equalsIgnoreCase(table) || 
                (table != null && table.toLowerCase().contains("followup_plan_provide_detail"))) {
                log.info("⚠️ 检测到followup_plan_provide_detail相关表事件 - 数据库: [{}], 表: [{}], 事件类型: {}", 
                    database, table, eventType);
            }

            // 解析RowData
            if (entry.getEntryType() == CanalEntry.EntryType.ROWDATA) {
                // Only ROWDATA entries carry row changes; other entry types, such as transaction
                // begin and end markers, skip the block. The store value is protobuf bytes decoded
                // into a RowChange, and parseFrom throws on malformed bytes, which the outer catch
                // logs.
                CanalEntry.RowChange rowChange = CanalEntry.RowChange.parseFrom(entry.getStoreValue());
                List<CanalEntry.RowData> rowDataList = rowChange.getRowDatasList();

                for (CanalEntry.RowData rowData : rowDataList) {
                    // 根据事件类型处理
                    switch (eventType) {
                        case INSERT:
                            handleInsert(database, table, rowData);
                            break;
                        case UPDATE:
                            handleUpdate(database, table, rowData);
                            break;
                        case DELETE:
                            handleDelete(database, table, rowData);
                            break;
                        // Any event type other than INSERT, UPDATE or DELETE is ignored. The debug
                        // line is written once per row, not once per entry.
                        default:
                            log.debug("忽略事件类型: {}", eventType);
                            break;
                    }
                }
            }
        } catch (Exception e) {
            // The caller sees a normal return even after a failure, and nothing here retries the
            // failed entry.
            log.error("处理Canal事件时发生错误", e);
        }
    }

    /**
     * 处理INSERT事件
     */
    private void handleInsert(String database, String table, CanalEntry.RowData rowData) {
        // An insert has only an after-image, so the same column list feeds both the debug dump and
        // the table handler. The checks below are separate ifs on exact, case-sensitive database
        // and table names. No two of them match the same pair, so each row reaches at most one
        // handler.
        log.info("处理INSERT事件 - 数据库: {}, 表: {}", database, table);
        List<CanalEntry.Column> columns = rowData.getAfterColumnsList();
        logColumnData("INSERT", database, table, columns);
        
        // 处理offline_service_appointment表变更（预约状态变化）
        if ("byh-health-management".equals(database) && "offline_service_appointment".equals(table)) {
            // The whole after-image is passed on, and the handler picks appointment_no, patient_id
            // and appointment_status out of it by name.
            handleOfflineServiceAppointmentChange(columns);
        }
        
        // 处理followup_plan_provide表变更（问卷状态变化）
        if ("byh-health-management".equals(database) && "followup_plan_provide".equals(table)) {
            log.info("✅ 匹配到followup_plan_provide表INSERT事件，开始处理");
            // This needs an exact table match, so rows of followup_plan_provide_detail never enter
            // this branch even though that name starts with this one.
            handleFollowupPlanProvideChange(columns);
        }
        
        // 处理followup_plan_provide_detail表变更（计划单状态变化）
        if ("byh-health-management".equals(database) && "followup_plan_provide_detail".equals(table)) {
            log.info("✅ 匹配到followup_plan_provide_detail表INSERT事件，开始处理");
            handleFollowupPlanProvideDetailChange(columns);
        } else if ("byh-health-management".equals(database) && table != null && table.contains("followup_plan_provide_detail")) {
            log.warn("⚠️ 数据库名匹配但表名不完全匹配 - 数据库: [{}], 表: [{}], 期望: followup_plan_provide_detail", database, table);
        }
        
        // 处理nursing-care.orders表变更（护理预约状态变化）
        if ("nursing-care".equals(database) && "orders".equals(table)) {
            log.info("✅ 匹配到nursing-care.orders表INSERT事件，开始处理");
            // Each database name is compared exactly as written, hyphens and underscores included.
            // A schema spelled with other separators, or in other case, falls through every check
            // and only gets the debug dump.
            handleNursingCareOrdersChange(columns);
        }
        
        // 处理byh-online-outpatient.inquiry_admission表变更（问诊状态变化）
        if ("byh-online-outpatient".equals(database) && "inquiry_admission".equals(table)) {
            log.info("✅ 匹配到inquiry_admission表INSERT事件，开始处理");
            handleInquiryAdmissionChange(columns);
        }
        
        // 处理byh_medicalcloud_service.mos_drug_main表变更（药品订单状态变化）
        if ("byh_medicalcloud_service".equals(database) && "mos_drug_main".equals(table)) {
            log.info("✅ 匹配到mos_drug_main表INSERT事件，开始处理");
            // This database name uses underscores, unlike the hyphenated ones around it, and must
            // match the schema name Canal reports character for character.
            handleMosDrugMainChange(columns);
        }
        
        // 处理yh-wisdom-medical.medical_appointment_info表变更（医疗预约状态变化）
        if ("yh-wisdom-medical".equals(database) && "medical_appointment_info".equals(table)) {
            log.info("✅ 匹配到medical_appointment_info表INSERT事件，开始处理");
            // This is the last routing check; a pair that matches none of them has its columns
            // dumped at debug and nothing more.
            handleMedicalAppointmentInfoChange(columns);
        }
     
    }

    /**
     * 处理UPDATE事件
     */
    private void handleUpdate(String database, String table, CanalEntry.RowData rowData) {
        log.info("处理UPDATE事件 - 数据库: {}, 表: {}", database, table);
        List<CanalEntry.Column> beforeColumns = rowData.getBeforeColumnsList();
        List<CanalEntry.Column> afterColumns = rowData.getAfterColumnsList();
        logColumnData("UPDATE-BEFORE", database, table, beforeColumns);
        logColumnData("UPDATE-AFTER", database, table, afterColumns);
        
        // 处理offline_service_appointment表变更（预约状态变化）
        if ("byh-health-management".equals(database) && "offline_service_appointment".equals(table)) {
            handleOfflineServiceAppointmentChange(afterColumns);
        }
        
        // 处理followup_plan_provide表变更（问卷状态变化）
        if ("byh-health-management".equals(database) && "followup_plan_provide".equals(table)) {
            log.info("✅ 匹配到followup_plan_provide表UPDATE事件，开始处理");
            handleFollowupPlanProvideChange(afterColumns);
        }
        
        // 处理followup_plan_provide_detail表变更（计划单状态变化）
        if ("byh-health-management".equals(database) && "followup_plan_provide_detail".equals(table)) {
            log.info("✅ 匹配到followup_plan_provide_detail表UPDATE事件，开始处理");
            handleFollowupPlanProvideDetailChange(afterColumns);
        } else if ("byh-health-management".equals(database) && table != null && table.contains("followup_plan_provide_detail")) {
            // Same warn-only path as for inserts: a table name that merely contains the detail
            // name is reported and skipped.
            log.warn("⚠️ 数据库名匹配但表名不完全匹配 - 数据库: [{}], 表: [{}], 期望: followup_plan_provide_detail", database, table);
        }
        
        // 处理nursing-care.orders表变更（护理预约状态变化）
        if ("nursing-care".equals(database) && "orders".equals(table)) {
            log.info("✅ 匹配到nursing-care.orders表UPDATE事件，开始处理");
            handleNursingCareOrdersChange(afterColumns);
        }
        
        // 处理byh-online-outpatient.inquiry_admission表变更（问诊状态变化）
        if ("byh-online-outpatient".equals(database) && "inquiry_admission".equals(table)) {
            log.info("✅ 匹配到inquiry_admission表UPDATE事件，开始处理");
            // Since adm_type from the after-image chooses the order type, an update that changes
            // adm_type is looked up under the new type.
            handleInquiryAdmissionChange(afterColumns);
        }
        
        // 处理byh_medicalcloud_service.mos_drug_main表变更（药品订单状态变化）
        if ("byh_medicalcloud_service".equals(database) && "mos_drug_main".equals(table)) {
            log.info("✅ 匹配到mos_drug_main表UPDATE事件，开始处理");
            handleMosDrugMainChange(afterColumns);
        }
        
        // 处理yh-wisdom-medical.medical_appointment_info表变更（医疗预约状态变化）
        if ("yh-wisdom-medical".equals(database) && "medical_appointment_info".equals(table)) {
            log.info("✅ 匹配到medical_appointment_info表UPDATE事件，开始处理");
            handleMedicalAppointmentInfoChange(afterColumns);
        }
       
    }

    /**
     * 处理DELETE事件
     */
    private void handleDelete(String database, String table, CanalEntry.RowData rowData) {
        log.info("处理DELETE事件 - 数据库: {}, 表: {}", database, table);
        List<CanalEntry.Column> columns = rowData.getBeforeColumnsList();
        logColumnData("DELETE", database, table, columns);
    }

    /**
     * 处理offline_service_appointment表变更
     * 监听预约状态变化，自动管理patient_order_todo表
     * 
     * 业务逻辑：
     * 1. 获取列数据：appointmentNo, patientId, appointmentStatus
     * 2. 检查patient_order_todo表是否存在数据，存在则更新，不存在则添加
     * 3. 如果appointmentStatus == 2 || appointmentStatus == 4，status = 0，否则status = 1
     */
    private void handleOfflineServiceAppointmentChange(List<CanalEntry.Column> columns) {
        // The catch also wraps the service calls, so a persistence exception is logged under this
        // table's message and the loop in onEvent goes on with the next row.
        try {
            // 1. 将列数据转换为Map，方便按列名获取值
            Map<String, String> columnMap = new HashMap<>();
            // Flattening the columns into a map allows lookup by name; if two columns shared a
            // name, the later one would win. Every value is kept as the string Canal supplies and
            // parsed only where a number is needed.
            for (CanalEntry.Column column : columns) {
                columnMap.put(column.getName(), column.getValue());
            }
            
            // 获取列值
            String appointmentNo = columnMap.get("appointment_no");
            String patientId = columnMap.get("patient_id");
            String appointmentStatusStr = columnMap.get("appointment_status");
            
            // 参数校验
            if (appointmentNo == null || appointmentNo.isEmpty()) {
                log.warn("offline_service_appointment表变更，但appointment_no为空，跳过处理");
                return;
            }
            if (patientId == null || patientId.isEmpty()) {
                log.warn("offline_service_appointment表变更，但patient_id为空，appointmentNo={}", appointmentNo);
                return;
            }
            if (appointmentStatusStr == null || appointmentStatusStr.isEmpty()) {
                log.warn("offline_service_appointment表变更，但appointment_status为空，appointmentNo={}", appointmentNo);
                return;
            }
            
            // 解析appointment_status
            Integer appointmentStatus;
            try {
                // parseInt accepts only an optional sign and digits, so values such as " 2",
                // "2.0", or one beyond int range throw, end processing and are logged as errors.
                appointmentStatus = Integer.parseInt(appointmentStatusStr);
            } catch (NumberFormatException e) {
                log.error("解析appointment_status失败，appointmentNo={}, appointmentStatusStr={}", 
                    appointmentNo, appointmentStatusStr, e);
                return;
            }
            
            // 2. 判断状态：appointmentStatus == 2 || appointmentStatus == 4，status = 0，否则status = 1
            Integer todoStatus;
            if (appointmentStatus == 2 || appointmentStatus == 4) {
                todoStatus = 0; // 待办已完成
            } else {
                todoStatus = 1; // 其他状态，待办未完成
            }
            
            log.info("处理offline_service_appointment变更: appointmentNo={}, patientId={}, appointmentStatus={}, todoStatus={}", 
                appointmentNo, patientId, appointmentStatus, todoStatus);
            
            // 3. 检查patient_order_todo表是否存在数据（按orderType + sourceId查询）
            PatientOrderTodo existingTodo = patientOrderTodoService.getByOrderTypeAndSourceId(
                "offline_service_appointment",
                appointmentNo
            );
            
            // The lookup key is the pair ("offline_service_appointment", appointmentNo). Only
            // status is changed on the found record, so its patientId stays whatever was stored at
            // creation, even if the row now carries another patient_id.
            if (existingTodo != null) {
                // 存在数据，调用update更新status
                existingTodo.setStatus(todoStatus);
                boolean updated = patientOrderTodoService.update(existingTodo);
                if (updated) {
                    log.info("更新patient_order_todo成功: id={}, appointmentNo={}, status={}", 
                        existingTodo.getId(), appointmentNo, todoStatus);
                } else {
                    log.error("更新patient_order_todo失败: appointmentNo={}", appointmentNo);
                }
            } else {
                // 不存在数据，调用create新增
                PatientOrderTodo newTodo = new PatientOrderTodo();
                // This order type must equal the string used in the lookup above. If the two
                // differed, the next event for the same appointment would miss this record and
                // create another one.
                newTodo.setOrderType("offline_service_appointment"); // 固定值
                newTodo.setSourceId(appointmentNo); // 业务表主键
                newTodo.setPatientId(patientId); // 用户ID
                newTodo.setStatus(todoStatus); // 待办状态
                
                // Success is judged by a non-null result that carries an assigned id. A result
                // without an id is logged as a failure, but nothing is rolled back or retried
                // here.
                PatientOrderTodo created = patientOrderTodoService.create(newTodo);
                if (created != null && created.getId() != null) {
                    log.info("创建patient_order_todo成功: id={}, appointmentNo={}, status={}", 
                        created.getId(), appointmentNo, todoStatus);
                } else {
                    log.error("创建patient_order_todo失败: appointmentNo={}", appointmentNo);
                }
            }
            
        } catch (Exception e) {
            log.error("处理offline_service_appointment变更时发生错误", e);
        }
    }

    /**
     * 处理followup_plan_provide表变更
     * 监听问卷状态变化（followup_status），自动管理patient_order_todo表
     * 
     * 业务逻辑：
     * 1. 获取列数据：id, patient_id, followup_status
     * 2. 检查patient_order_todo表是否存在数据（按orderType=followup_plan_provide + sourceId），存在则更新，不存在则添加
     * 3. 如果followup_status等于2，status=0，其他值status=1
     */
    private void handleFollowupPlanProvideChange(List<CanalEntry.Column> columns) {
        // As in the other handlers, service exceptions are caught here, so one failing row does
        // not stop the rows after it.
        try {
            // 1. 将列数据转换为Map，方便按列名获取值
            Map<String, String> columnMap = new HashMap<>();
            for (CanalEntry.Column column : columns) {
                columnMap.put(column.getName(), column.getValue());
            }
            
            // 获取列值
            String sourceId = columnMap.get("id"); // 业务表主键（followup_plan_provide的id）
            String patientId = columnMap.get("patient_id"); // 用户ID
            String followupStatusStr = columnMap.get("followup_status"); // 问卷状态
            
            // 参数校验
            if (sourceId == null || sourceId.isEmpty()) {
                log.warn("followup_plan_provide表变更，但id为空，跳过处理");
                return;
            }
            if (patientId == null || patientId.isEmpty()) {
                log.warn("followup_plan_provide表变更，但patient_id为空，sourceId={}", sourceId);
                return;
            }
            if (followupStatusStr == null || followupStatusStr.isEmpty()) {
                log.warn("followup_plan_provide表变更，但followup_status为空，sourceId={}", sourceId);
                return;
            }
            
            // 解析followup_status
            Integer followupStatus;
            try {
                // Non-numeric or out-of-range text ends processing with an error log that includes
                // the raw string.
                followupStatus = Integer.parseInt(followupStatusStr);
            } catch (NumberFormatException e) {
                log.error("解析followup_status失败，sourceId={}, followupStatusStr={}", 
                    sourceId, followupStatusStr, e);
                return;
            }
            
            // 2. 判断状态：followup_status等于2，status=0，其他值status=1
            Integer todoStatus;
            if (followupStatus == 2) {
                todoStatus = 0; // 待办已完成
            } else {
                todoStatus = 1; // 待处理
            }
            
            log.info("处理followup_plan_provide变更: sourceId={}, patientId={}, followupStatus={}, todoStatus={}", 
                sourceId, patientId, followupStatus, todoStatus);
            
            // 3. 检查patient_order_todo表是否存在数据（按orderType=followup_plan_provide + sourceId查询）
            PatientOrderTodo existingTodo = patientOrderTodoService.getByOrderTypeAndSourceId(
                "followup_plan_provide",
                sourceId
            );
            
            if (existingTodo != null) {
                // 存在数据，调用update更新status
                existingTodo.setStatus(todoStatus);
                boolean updated = patientOrderTodoService.update(existingTodo);
                if (updated) {
                    log.info("更新patient_order_todo成功: id={}, sourceId={}, status={}", 
                        existingTodo.getId(), sourceId, todoStatus);
                } else {
                    log.error("更新patient_order_todo失败: sourceId={}", sourceId);
                }
            } else {
                // 不存在数据，调用create新增
                PatientOrderTodo newTodo = new PatientOrderTodo();
                // This order type must stay identical to the lookup string above, or later events
                // for the row would create duplicates.
                newTodo.setOrderType("followup_plan_provide"); // 固定值
                newTodo.setSourceId(sourceId); // 业务表主键
                newTodo.setPatientId(patientId); // 用户ID
                newTodo.setStatus(todoStatus); // 待办状态
                
                // Success needs a non-null result with an id; otherwise only an error is logged.
                PatientOrderTodo created = patientOrderTodoService.create(newTodo);
                if (created != null && created.getId() != null) {
                    log.info("创建patient_order_todo成功: id={}, sourceId={}, status={}", 
                        created.getId(), sourceId, todoStatus);
                } else {
                    log.error("创建patient_order_todo失败: sourceId={}", sourceId);
                }
            }
            
        } catch (Exception e) {
            log.error("处理followup_plan_provide变更时发生错误", e);
        }
    }

    /**
     * 处理nursing-care.orders表变更
     * 监听护理预约状态变化（status字段），自动管理patient_order_todo表
     * 
     * 业务逻辑：
     * 1. 获取列数据：view_id, patient_id, status
     * 2. 检查patient_order_todo表是否存在数据（按orderType=nursing + sourceId=view_id），存在则更新，不存在则添加
     * 3. 如果status等于5，status=0（待办已完成），其他status值，status=1（待处理）
     */
    private void handleNursingCareOrdersChange(List<CanalEntry.Column> columns) {
        // The outer catch turns any service exception into one error log for this table.
        try {
            // 1. 将列数据转换为Map，方便按列名获取值
            Map<String, String> columnMap = new HashMap<>();
            for (CanalEntry.Column column : columns) {
                columnMap.put(column.getName(), column.getValue());
            }
            
            // 获取列值
            String sourceId = columnMap.get("view_id"); // 业务表主键（orders表的view_id）
            String patientId = columnMap.get("patient_id"); // 用户ID
            String statusStr = columnMap.get("status"); // 护理预约状态
            
            // 参数校验
            if (sourceId == null || sourceId.isEmpty()) {
                log.warn("nursing-care.orders表变更，但id为空，跳过处理");
                return;
            }
            if (patientId == null || patientId.isEmpty()) {
                log.warn("nursing-care.orders表变更，但patient_id为空，sourceId={}", sourceId);
                return;
            }
            if (statusStr == null || statusStr.isEmpty()) {
                log.warn("nursing-care.orders表变更，但status为空，sourceId={}", sourceId);
                return;
            }
            
            // 解析status
            Integer status;
            try {
                // Parse failures stop processing with an error log showing the raw status text.
                status = Integer.parseInt(statusStr);
            } catch (NumberFormatException e) {
                log.error("解析status失败，sourceId={}, statusStr={}", 
                    sourceId, statusStr, e);
                return;
            }
            
            // 2. 判断状态：status等于5，status=0，其他status值，status=1
            Integer todoStatus;
            if (status == 5) {
                todoStatus = 0; // 待办已完成
            } else {
                todoStatus = 1; // 待处理（包括其他状态值）
            }
            
            log.info("处理nursing-care.orders变更: sourceId={}, patientId={}, status={}, todoStatus={}", 
                sourceId, patientId, status, todoStatus);
            
            // 3. 检查patient_order_todo表是否存在数据（按orderType=nursing + sourceId查询）
            PatientOrderTodo existingTodo = patientOrderTodoService.getByOrderTypeAndSourceId(
                "nursing",
                sourceId
            );
            
            // The key is the short order type "nursing", not the table name. It must stay the same
            // here and at creation below, or events would stop matching earlier records.
            if (existingTodo != null) {
                // 存在数据，调用update更新status
                existingTodo.setStatus(todoStatus);
                // Only the status field changes; patientId and sourceId on the stored record are
                // left as they were.
                boolean updated = patientOrderTodoService.update(existingTodo);
                if (updated) {
                    log.info("更新patient_order_todo成功: id={}, sourceId={}, status={}", 
                        existingTodo.getId(), sourceId, todoStatus);
                } else {
                    log.error("更新patient_order_todo失败: sourceId={}", sourceId);
                }
            } else {
                // 不存在数据，调用create新增
                PatientOrderTodo newTodo = new PatientOrderTodo();
                newTodo.setOrderType("nursing"); // 固定值
                newTodo.setSourceId(sourceId); // 业务表主键
                newTodo.setPatientId(patientId); // 用户ID
                newTodo.setStatus(todoStatus); // 待办状态
                
                // The log treats a null result, or a result without an id, as a failed creation.
                PatientOrderTodo created = patientOrderTodoService.create(newTodo);
                if (created != null && created.getId() != null) {
                    log.info("创建patient_order_todo成功: id={}, sourceId={}, status={}", 
                        created.getId(), sourceId, todoStatus);
                } else {
                    log.error("创建patient_order_todo失败: sourceId={}", sourceId);
                }
            }
            
        } catch (Exception e) {
            log.error("处理nursing-care.orders变更时发生错误", e);
        }
    }

    /**
     * 处理inquiry_admission表变更
     * 监听问诊状态变化（status字段），自动管理patient_order_todo表
     * 
     * 业务逻辑：
     * 1. 获取列数据：id, patient_id, status, admType
     * 2. 根据admType判断问诊类型：如果admType==1，order_type为inquiry_revisit；若admType==2，order_type为inquiry_consultation；其他值为inquiry
     * 3. 检查patient_order_todo表是否存在数据（按orderType + sourceId查询），存在则更新，不存在则添加
     * 4. 如果status等于0，status=0（待办已完成）
     *    如果status等于2，status=10
     *    其他status值，status=1（待处理）
     */
    private void handleInquiryAdmissionChange(List<CanalEntry.Column> columns) {
        // Service exceptions are caught here too, so one failing row is logged and the next row is
        // still processed.
        try {
            // 1. 将列数据转换为Map，方便按列名获取值
            Map<String, String> columnMap = new HashMap<>();
            for (CanalEntry.Column column : columns) {
                columnMap.put(column.getName(), column.getValue());
            }
            
            // 获取列值
            String sourceId = columnMap.get("id"); // 业务表主键（inquiry_admission的id）
            String patientId = columnMap.get("patient_id"); // 用户ID
            String statusStr = columnMap.get("status"); // 问诊状态
            // adm_type is required as well, because it picks the order type. A row without it is
            // skipped even when status is present.
            String admTypeStr = columnMap.get("adm_type"); // 问诊类型
            
            // 参数校验
            if (sourceId == null || sourceId.isEmpty()) {
                log.warn("inquiry_admission表变更，但id为空，跳过处理");
                return;
            }
            if (patientId == null || patientId.isEmpty()) {
                log.warn("inquiry_admission表变更，但patient_id为空，sourceId={}", sourceId);
                return;
            }
            if (statusStr == null || statusStr.isEmpty()) {
                log.warn("inquiry_admission表变更，但status为空，sourceId={}", sourceId);
                return;
            }
            if (admTypeStr == null || admTypeStr.isEmpty()) {
                log.warn("inquiry_admission表变更，但adm_type为空，sourceId={}", sourceId);
                return;
            }
            
            // 解析status和adm_type
            Integer status;
            Integer admType;
            try {
                // Both values are parsed in one try block, so a bad adm_type also throws away a
                // valid status. The error log prints both raw strings so you can tell which one
                // failed.
                status = Integer.parseInt(statusStr);
                admType = Integer.parseInt(admTypeStr);
            } catch (NumberFormatException e) {
                log.error("解析字段值失败，sourceId={}, statusStr={}, admTypeStr={}", 
                    sourceId, statusStr, admTypeStr, e);
                return;
            }
            
            // 2. 根据adm_type判断问诊类型
            // 如果adm_type == 1，order_type为inquiry_revisit（复诊问诊）
            // 若adm_type == 2，order_type为inquiry_consultation（主动问诊）
            String orderType;
            if (admType == 1) {
                orderType = "inquiry_revisit"; // 复诊问诊
            } else if (admType == 2) {
                orderType = "inquiry_consultation"; // 主动问诊
            } else {
                log.warn("inquiry_admission表变更，但adm_type值不在预期范围内: admType={}, sourceId={}", 
                    admType, sourceId);
                orderType = "inquiry"; // 默认值
            }
            
            // 3. 判断状态
            // 如果status==0，status=0（待办已完成）
            // 如果status==2，status=10
            // 其他status值，status=1（待处理）
            Integer todoStatus;
            if (status == 0) {
                todoStatus = 0; // 待办已完成
            } else if (status == 2) {
                todoStatus = 10;
            } else {
                todoStatus = 1; // 待处理
            }
            
            log.info("处理inquiry_admission变更: sourceId={}, patientId={}, admType={}, orderType={}, status={}, todoStatus={}", 
                sourceId, patientId, admType, orderType, status, todoStatus);
            
            // 4. 检查patient_order_todo表是否存在数据（按orderType + sourceId查询）
            PatientOrderTodo existingTodo = patientOrderTodoService.getByOrderTypeAndSourceId(
                orderType,
                sourceId
            );
            
            if (existingTodo != null) {
                // 存在数据，调用update更新status
                existingTodo.setStatus(todoStatus);
                boolean updated = patientOrderTodoService.update(existingTodo);
                if (updated) {
                    log.info("更新patient_order_todo成功: id={}, sourceId={}, orderType={}, status={}", 
                        existingTodo.getId(), sourceId, orderType, todoStatus);
                } else {
                    log.error("更新patient_order_todo失败: sourceId={}, orderType={}", sourceId, orderType);
                }
            } else {
                // 不存在数据，调用create新增
                PatientOrderTodo newTodo = new PatientOrderTodo();
                // Uses the same computed value as the lookup, so a later event with the same
                // adm_type finds this record.
                newTodo.setOrderType(orderType); // 根据问诊类型动态设置
                newTodo.setSourceId(sourceId); // 业务表主键
                newTodo.setPatientId(patientId); // 用户ID
                newTodo.setStatus(todoStatus); // 待办状态
                
                // Failure, meaning a null result or no id, is only logged together with the order
                // type that was tried.
                PatientOrderTodo created = patientOrderTodoService.create(newTodo);
                if (created != null && created.getId() != null) {
                    log.info("创建patient_order_todo成功: id={}, sourceId={}, orderType={}, status={}", 
                        created.getId(), sourceId, orderType, todoStatus);
                } else {
                    log.error("创建patient_order_todo失败: sourceId={}, orderType={}", sourceId, orderType);
                }
            }
            
        } catch (Exception e) {
            log.error("处理inquiry_admission变更时发生错误", e);
        }
    }

    /**
     * 处理medical_appointment_info表变更
     * 监听医疗预约状态变化（orderStatus字段），自动管理patient_order_todo表
     * 
     * 业务逻辑：
     * 1. 获取列数据：orderNumber, patient_id, orderStatus
     * 2. 检查patient_order_todo表是否存在数据（按orderType=medical_appointment + sourceId=orderNumber），存在则更新，不存在则添加
     * 3. 如果orderStatus等于2或4，status=0（待办已完成），其他orderStatus值，status=1（待处理）
     */
    private void handleMedicalAppointmentInfoChange(List<CanalEntry.Column> columns) {
        // Any exception from the service calls is caught and logged here instead of reaching
        // onEvent.
        try {
            // 1. 将列数据转换为Map，方便按列名获取值
            Map<String, String> columnMap = new HashMap<>();
            for (CanalEntry.Column column : columns) {
                columnMap.put(column.getName(), column.getValue());
            }
            
            // 获取列值
            String orderNumber = columnMap.get("orderNumber"); // 业务表主键（medical_appointment_info的orderNumber）
            String patientId = columnMap.get("patient_id"); // 用户ID
            String orderStatusStr = columnMap.get("orderStatus"); // 医疗预约状态
            
            // 参数校验
            if (orderNumber == null || orderNumber.isEmpty()) {
                log.warn("medical_appointment_info表变更，但orderNumber为空，跳过处理");
                return;
            }
            if (patientId == null || patientId.isEmpty()) {
                log.warn("medical_appointment_info表变更，但patient_id为空，orderNumber={}", orderNumber);
                return;
            }
            if (orderStatusStr == null || orderStatusStr.isEmpty()) {
                log.warn("medical_appointment_info表变更，但orderStatus为空，orderNumber={}", orderNumber);
                return;
            }
            
            // 解析orderStatus
            Integer orderStatus;
            try {
                // Text that is not a plain int ends processing with an error log showing the raw
                // value.
                orderStatus = Integer.parseInt(orderStatusStr);
            } catch (NumberFormatException e) {
                log.error("解析orderStatus失败，orderNumber={}, orderStatusStr={}", 
                    orderNumber, orderStatusStr, e);
                return;
            }
            
            // 2. 判断状态：orderStatus等于2或4，status=0，其他orderStatus值，status=1
            Integer todoStatus;
            // For example, orderStatus 2 or 4 gives 0 and 3 gives 1. This is the same rule as for
            // offline appointments, but stored under its own order type.
            if (orderStatus == 2 || orderStatus==4) {
                todoStatus = 0; // 待办已完成
            } else {
                todoStatus = 1; // 待处理
            }
            
            log.info("处理medical_appointment_info变更: orderNumber={}, patientId={}, orderStatus={}, todoStatus={}", 
                orderNumber, patientId, orderStatus, todoStatus);
            
            // 3. 检查patient_order_todo表是否存在数据（按orderType=medical_appointment + sourceId查询）
            PatientOrderTodo existingTodo = patientOrderTodoService.getByOrderTypeAndSourceId(
                "medical_appointment",
                orderNumber
            );
            
            // The key is ("medical_appointment", orderNumber). Only status changes on a record
            // that is found.
            if (existingTodo != null) {
                // 存在数据，调用update更新status
                existingTodo.setStatus(todoStatus);
                boolean updated = patientOrderTodoService.update(existingTodo);
                if (updated) {
                    log.info("更新patient_order_todo成功: id={}, orderNumber={}, status={}", 
                        existingTodo.getId(), orderNumber, todoStatus);
                } else {
                    log.error("更新patient_order_todo失败: orderNumber={}", orderNumber);
                }
            } else {
                // 不存在数据，调用create新增
                PatientOrderTodo newTodo = new PatientOrderTodo();
                // Must match the lookup string above so later events reach this record.
                newTodo.setOrderType("medical_appointment"); // 固定值
                newTodo.setSourceId(orderNumber); // 业务表主键
                newTodo.setPatientId(patientId); // 用户ID
                newTodo.setStatus(todoStatus); // 待办状态
                
                // A null result or one without an id is logged as a failure, and no retry follows.
                PatientOrderTodo created = patientOrderTodoService.create(newTodo);
                if (created != null && created.getId() != null) {
                    log.info("创建patient_order_todo成功: id={}, orderNumber={}, status={}", 
                        created.getId(), orderNumber, todoStatus);
                } else {
                    log.error("创建patient_order_todo失败: orderNumber={}", orderNumber);
                }
            }
            
        } catch (Exception e) {
            log.error("处理medical_appointment_info变更时发生错误", e);
        }
    }

    /**
     * 处理mos_drug_main表变更
     * 监听药品订单状态变化（item_status字段），自动管理patient_order_todo表
     * 
     * 业务逻辑：
     * 1. 获取列数据：x_id, patient_id, item_status
     * 2. 检查patient_order_todo表是否存在数据（按orderType=drug + sourceId=x_id），存在则更新，不存在则添加
     * 3. 如果item_status等于30或100，status=0（待办已完成），其他item_status值，status=1（待处理）
     */
    private void handleMosDrugMainChange(List<CanalEntry.Column> columns) {
        // Service exceptions are logged here, and the row loop in onEvent continues.
        try {
            // 1. 将列数据转换为Map，方便按列名获取值
            Map<String, String> columnMap = new HashMap<>();
            for (CanalEntry.Column column : columns) {
                columnMap.put(column.getName(), column.getValue());
            }
            
            // 获取列值
            String xId = columnMap.get("x_id"); // 业务表主键（mos_drug_main的x_id）
            String patientId = columnMap.get("patient_id"); // 用户ID
            String itemStatusStr = columnMap.get("item_status"); // 药品订单状态
            
            // 参数校验
            if (xId == null || xId.isEmpty()) {
                log.warn("mos_drug_main表变更，但x_id为空，跳过处理");
                return;
            }
            if (patientId == null || patientId.isEmpty()) {
                log.warn("mos_drug_main表变更，但patient_id为空，xId={}", xId);
                return;
            }
            if (itemStatusStr == null || itemStatusStr.isEmpty()) {
                log.warn("mos_drug_main表变更，但item_status为空，xId={}", xId);
                return;
            }
            
            // 解析item_status
            Integer itemStatus;
            try {
                // Unparseable item_status text ends processing with an error log that includes the
                // raw value.
                itemStatus = Integer.parseInt(itemStatusStr);
            } catch (NumberFormatException e) {
                log.error("解析item_status失败，xId={}, itemStatusStr={}", 
                    xId, itemStatusStr, e);
                return;
            }
            
            // 2. 判断状态：item_status等于30或100，status=0，其他item_status值，status=1
            Integer todoStatus;
            if (itemStatus == 30 || itemStatus == 100) {
                todoStatus = 0; // 待办已完成
            } else {
                todoStatus = 1; // 待处理
            }
            
            log.info("处理mos_drug_main变更: xId={}, patientId={}, itemStatus={}, todoStatus={}", 
                xId, patientId, itemStatus, todoStatus);
            
            // 3. 检查patient_order_todo表是否存在数据（按orderType=drug + sourceId查询）
            PatientOrderTodo existingTodo = patientOrderTodoService.getByOrderTypeAndSourceId(
                "drug",
                xId
            );
            
            // The lookup uses ("drug", x_id), and a found record gets only its status rewritten.
            if (existingTodo != null) {
                // 存在数据，调用update更新status
                existingTodo.setStatus(todoStatus);
                boolean updated = patientOrderTodoService.update(existingTodo);
                if (updated) {
                    log.info("更新patient_order_todo成功: id={}, xId={}, status={}", 
                        existingTodo.getId(), xId, todoStatus);
                } else {
                    log.error("更新patient_order_todo失败: xId={}", xId);
                }
            } else {
                // 不存在数据，调用create新增
                PatientOrderTodo newTodo = new PatientOrderTodo();
                // Kept equal to the lookup string "drug" so that repeated events update rather
                // than duplicate.
                newTodo.setOrderType("drug"); // 固定值
                newTodo.setSourceId(xId); // 业务表主键
                newTodo.setPatientId(patientId); // 用户ID
                newTodo.setStatus(todoStatus); // 待办状态
                
                // Success needs a non-null result with an id; anything else is only logged.
                PatientOrderTodo created = patientOrderTodoService.create(newTodo);
                if (created != null && created.getId() != null) {
                    log.info("创建patient_order_todo成功: id={}, xId={}, status={}", 
                        created.getId(), xId, todoStatus);
                } else {
                    log.error("创建patient_order_todo失败: xId={}", xId);
                }
            }
            
        } catch (Exception e) {
            log.error("处理mos_drug_main变更时发生错误", e);
        }
    }

    /**
     * 处理followup_plan_provide_detail表变更
     * 监听计划单状态变化（send_status和review_status字段），自动管理patient_order_todo表
     * 
     * 业务逻辑：
     * 1. 获取列数据：followup_provide_id, patient_id, send_status, review_status, type
     * 2. 使用followup_provide_id作为source_id，order_type为followup_plan_provide_detail，检查patient_order_todo表是否存在数据，存在则更新，不存在则添加
     * 3. 根据type判断：如果type等于3，status=1（待处理）
     * 4. 否则如果send_status等于2且review_status等于0，status=0（待办已完成）
     *    其他情况，status=1（待处理）
     */
    private void handleFollowupPlanProvideDetailChange(List<CanalEntry.Column> columns) {
        // Service exceptions are caught here and logged under this table's message.
        try {
            // 1. 将列数据转换为Map，方便按列名获取值
            Map<String, String> columnMap = new HashMap<>();
            for (CanalEntry.Column column : columns) {
                columnMap.put(column.getName(), column.getValue());
            }
            
            // 获取列值
            String followupProvideId = columnMap.get("followup_provide_id"); // 作为待办的sourceId
            String patientId = columnMap.get("patient_id"); // 用户ID
            String sendStatusStr = columnMap.get("send_status"); // 发送状态
            String reviewStatusStr = columnMap.get("review_status"); // 回复状态
            String typeStr = columnMap.get("type"); // 类型
            
            // 参数校验
            if (followupProvideId == null || followupProvideId.isEmpty()) {
                log.warn("followup_plan_provide_detail表变更，但followup_provide_id为空，跳过处理");
                return;
            }

            // sourceId and followupProvideId hold the same string; the info log below prints both.
            String sourceId = followupProvideId;

            if (patientId == null || patientId.isEmpty()) {
                log.warn("followup_plan_provide_detail表变更，但patient_id为空，followupProvideId={}", followupProvideId);
                return;
            }
            if (sendStatusStr == null || sendStatusStr.isEmpty()) {
                log.warn("followup_plan_provide_detail表变更，但send_status为空，followupProvideId={}", followupProvideId);
                return;
            }
            if (reviewStatusStr == null || reviewStatusStr.isEmpty()) {
                log.warn("followup_plan_provide_detail表变更，但review_status为空，followupProvideId={}", followupProvideId);
                return;
            }
            // type is required even though only the value 3 changes the outcome, so a row with an
            // empty type is skipped entirely.
            if (typeStr == null || typeStr.isEmpty()) {
                log.warn("followup_plan_provide_detail表变更，但type为空，followupProvideId={}", followupProvideId);
                return;
            }
            
            // 解析send_status、review_status和type
            Integer sendStatus;
            Integer reviewStatus;
            Integer type;
            try {
                // The three parses share one try block, so any single bad value discards the whole
                // row. The error log shows all three raw strings.
                sendStatus = Integer.parseInt(sendStatusStr);
                reviewStatus = Integer.parseInt(reviewStatusStr);
                type = Integer.parseInt(typeStr);
            } catch (NumberFormatException e) {
                log.error("解析字段值失败，followupProvideId={}, sendStatusStr={}, reviewStatusStr={}, typeStr={}", 
                    followupProvideId, sendStatusStr, reviewStatusStr, typeStr, e);
                return;
            }
            
            // 2. 判断状态
            // 首先，如果type等于3，status=1（待处理）
            // 如果send_status等于2且review_status等于0，status=0（待办已完成）
            // 其他情况，status=1（待处理）
            Integer todoStatus;
            // type is checked first and overrides the status pair: type 3 with send_status 2 and
            // review_status 0 still gives 1. For other types, send 2 with review 0 gives 0, send 2
            // with review 1 gives 1, and send 1 with review 0 gives 1.
            if (type == 3) {
                todoStatus = 1;
            } else if (sendStatus == 2 && reviewStatus == 0) {
                todoStatus = 0; // 待办已完成
            } else {
                todoStatus = 1; // 待处理
            }
            
            log.info("处理followup_plan_provide_detail变更: followupProvideId={}, sourceId={}, patientId={}, type={}, sendStatus={}, reviewStatus={}, todoStatus={}", 
                followupProvideId, sourceId, patientId, type, sendStatus, reviewStatus, todoStatus);
            
            // 3. 检查patient_order_todo表是否存在数据（按orderType=followup_plan_provide_detail + sourceId查询）
            PatientOrderTodo existingTodo = patientOrderTodoService.getByOrderTypeAndSourceId(
                "followup_plan_provide_detail",
                sourceId
            );
            
            if (existingTodo != null) {
                // 存在数据，调用update更新status
                existingTodo.setStatus(todoStatus);
                boolean updated = patientOrderTodoService.update(existingTodo);
                if (updated) {
                    log.info("更新patient_order_todo成功: id={}, sourceId={}, status={}", 
                        existingTodo.getId(), sourceId, todoStatus);
                } else {
                    log.error("更新patient_order_todo失败: sourceId={}", sourceId);
                }
            } else {
                // 不存在数据，调用create新增
                PatientOrderTodo newTodo = new PatientOrderTodo();
                // Must match the lookup string above; the source id here is followup_provide_id,
                // as in the lookup.
                newTodo.setOrderType("followup_plan_provide_detail"); // 固定值
                newTodo.setSourceId(sourceId); // 使用followup_provide_id
                newTodo.setPatientId(patientId); // 用户ID
                newTodo.setStatus(todoStatus); // 待办状态
                
                // Only a non-null result with an id is logged as created; otherwise an error is
                // logged and the row is not retried.
                PatientOrderTodo created = patientOrderTodoService.create(newTodo);
                if (created != null && created.getId() != null) {
                    log.info("创建patient_order_todo成功: id={}, sourceId={}, status={}", 
                        created.getId(), sourceId, todoStatus);
                } else {
                    log.error("创建patient_order_todo失败: sourceId={}", sourceId);
                }
            }
            
        } catch (Exception e) {
            log.error("处理followup_plan_provide_detail变更时发生错误", e);
        }
    }

    /**
     * 记录列数据到日志
     */
    private void logColumnData(String operation, String database, String table, List<CanalEntry.Column> columns) {
        // Builds "OPERATION - db.table: name=value, ..." with a trailing comma and space after the
        // last column; an empty list leaves only the prefix. For example, "UPDATE-AFTER" on
        // nursing-care.orders with view_id A1 and status 5 gives "UPDATE-AFTER -
        // nursing-care.orders: view_id=A1, status=5, ". The string is built on every call,
        // whatever the log level.
        StringBuilder sb = new StringBuilder();
        sb.append(operation).append(" - ").append(database).append(".").append(table).append(": ");
        for (CanalEntry.Column column : columns) {
            sb.append(column.getName()).append("=").append(column.getValue()).append(", ");
        }
        log.debug(sb.toString());
    }
}
