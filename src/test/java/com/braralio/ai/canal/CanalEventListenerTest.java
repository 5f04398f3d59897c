package com.braralio.ai.canal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.otter.canal.protocol.CanalEntry;
import com.braralio.ai.ApplicationTestBase;
import com.braralio.ai.model.PatientOrderTodo;
import com.braralio.ai.service.PatientOrderTodoService;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 各表的状态规则与跳过路径（直接把行变更交给 CanalEventListener）
 */
class CanalEventListenerTest extends ApplicationTestBase {

    @Autowired
    private CanalEventListener listener;

    @Autowired
    private PatientOrderTodoService todoService;

    private final String p = "LP-" + UUID.randomUUID().toString().substring(0, 8);

    /**
     * Columns come as alternating name and value pairs. DELETE rows carry them in the before image
     * and every other event type in the after image. The row is serialized into the store value as
     * a RowChange, with the event type set on both the header and the change.
     */
    private void event(CanalEntry.EventType type, String database, String table, String... columns) {
        CanalEntry.RowData.Builder row = CanalEntry.RowData.newBuilder();
        // Each step reads a name at i and its value at i + 1, so arguments must come in pairs.
        for (int i = 0; i < columns.length; i += 2) {
            CanalEntry.Column column = CanalEntry.Column.newBuilder().setName(columns[i]).setValue(columns[i + 1]).build();
            if (type == CanalEntry.EventType.DELETE) {
                row.addBeforeColumns(column);
            } else {
                row.addAfterColumns(column);
            }
        }
        listener.onEvent(CanalEntry.Entry.newBuilder()
            .setEntryType(CanalEntry.EntryType.ROWDATA)
            .setHeader(CanalEntry.Header.newBuilder().setSchemaName(database).setTableName(table).setEventType(type))
            .setStoreValue(CanalEntry.RowChange.newBuilder().setEventType(type).addRowDatas(row).build().toByteString())
            .build());
    }

    private Integer status(String orderType, String sourceId) {
        PatientOrderTodo todo = todoService.getByOrderTypeAndSourceId(orderType, sourceId);
        return todo == null ? null : todo.getStatus();
    }

    @Test
    void statusRulesOfEachTable() {
        String[][] rows = {
            {"byh-health-management", "offline_service_appointment", "appointment_no", "appointment_status", "4", "offline_service_appointment", "0"},
            {"byh-health-management", "offline_service_appointment", "appointment_no", "appointment_status", "3", "offline_service_appointment", "1"},
            {"byh-health-management", "followup_plan_provide", "id", "followup_status", "1", "followup_plan_provide", "1"},
            {"nursing-care", "orders", "view_id", "status", "4", "nursing", "1"},
            {"byh_medicalcloud_service", "mos_drug_main", "x_id", "item_status", "30", "drug", "0"},
            {"yh-wisdom-medical", "medical_appointment_info", "orderNumber", "orderStatus", "4", "medical_appointment", "0"},
        };
        for (int i = 0; i < rows.length; i++) {
            String[] r = rows[i];
            event(CanalEntry.EventType.INSERT, r[0], r[1], r[2], p + i, "patient_id", p, r[3], r[4]);
            assertEquals(Integer.valueOf(r[6]), status(r[5], p + i), r[1] + " " + r[3] + "=" + r[4]);
        }

        // 随访计划单：type=3 一律待处理；send_status=2 且 review_status=0 才完成
        event(CanalEntry.EventType.INSERT, "byh-health-management", "followup_plan_provide_detail",
            "followup_provide_id", p + "d1", "patient_id", p, "send_status", "2", "review_status", "0", "type", "3");
        event(CanalEntry.EventType.INSERT, "byh-health-management", "followup_plan_provide_detail",
            "followup_provide_id", p + "d2", "patient_id", p, "send_status", "2", "review_status", "1", "type", "1");
        // d2 stays pending because its review_status is 1, even though send_status is 2.
        assertEquals(1, status("followup_plan_provide_detail", p + "d1"));
        assertEquals(1, status("followup_plan_provide_detail", p + "d2"));
        event(CanalEntry.EventType.UPDATE, "byh-health-management", "followup_plan_provide_detail",
            "followup_provide_id", p + "d2", "patient_id", p, "send_status", "2", "review_status", "0", "type", "1");
        assertEquals(0, status("followup_plan_provide_detail", p + "d2"));

        // 问诊：adm_type 决定订单类型，status 0→0、2→10、其他→1
        event(CanalEntry.EventType.INSERT, "byh-online-outpatient", "inquiry_admission", "id", p + "i1", "patient_id", p, "status", "0", "adm_type", "1");
        event(CanalEntry.EventType.INSERT, "byh-online-outpatient", "inquiry_admission", "id", p + "i2", "patient_id", p, "status", "7", "adm_type", "9");
        // adm_type 1 maps to inquiry_revisit and the unrecognised adm_type 9 to plain inquiry.
        // Status 7 falls into the other branch and gives 1.
        assertEquals(0, status("inquiry_revisit", p + "i1"));
        assertEquals(1, status("inquiry", p + "i2"));
        // 8 counts the six rule rows plus the two follow-up details, and 2 counts the inquiries,
        // so the d2 update added nothing.
        assertEquals(8 + 2, todoService.getByPatientId(p).size());
    }

    @Test
    void incompleteRowsAndOtherEventsAreSkipped() {
        // Each of the seven events that follow must be ignored: empty source id, empty patient id,
        // non-numeric status, a detail row with no type column, empty adm_type, an unknown schema
        // and an unknown table.
        event(CanalEntry.EventType.INSERT, "nursing-care", "orders", "view_id", "", "patient_id", p, "status", "5");
        event(CanalEntry.EventType.INSERT, "nursing-care", "orders", "view_id", p + "n", "patient_id", "", "status", "5");
        event(CanalEntry.EventType.INSERT, "nursing-care", "orders", "view_id", p + "n", "patient_id", p, "status", "x");
        event(CanalEntry.EventType.INSERT, "byh-health-management", "followup_plan_provide_detail",
            "followup_provide_id", p + "d", "patient_id", p, "send_status", "2", "review_status", "0");
        event(CanalEntry.EventType.INSERT, "byh-online-outpatient", "inquiry_admission", "id", p + "i", "patient_id", p, "status", "0", "adm_type", "");
        event(CanalEntry.EventType.INSERT, "other-db", "orders", "view_id", p + "o", "patient_id", p, "status", "5");
        event(CanalEntry.EventType.INSERT, "nursing-care", "orders_bak", "view_id", p + "o", "patient_id", p, "status", "5");
        assertEquals(0, todoService.getByPatientId(p).size());

        event(CanalEntry.EventType.INSERT, "nursing-care", "orders", "view_id", p + "n", "patient_id", p, "status", "1");
        event(CanalEntry.EventType.DELETE, "nursing-care", "orders", "view_id", p + "n", "patient_id", p, "status", "5");
        assertEquals(1, status("nursing", p + "n"), "删除源行不改变待办");
        assertNull(status("nursing", p + "o"));
    }
}
