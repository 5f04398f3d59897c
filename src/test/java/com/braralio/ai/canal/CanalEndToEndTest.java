package com.braralio.ai.canal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.braralio.ai.ApplicationTestBase;
import com.fasterxml.jackson.databind.JsonNode;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import org.junit.jupiter.api.Test;

/**
 * 其他系统写入源表 → Canal Server → CanalClientService → 患者待办，经 /api/patient-order-todo 查看
 */
class CanalEndToEndTest extends ApplicationTestBase {

    /**
     * Runs the statements in order on one connection that has no default schema, so every
     * statement must name its schema. The first failure stops the rest, and the connection is
     * closed either way.
     */
    private void execute(String... sqls) throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/", "source", "source");
             Statement statement = connection.createStatement()) {
            for (String sql : sqls) {
                statement.executeUpdate(sql);
            }
        }
    }

    /** 等待 Canal 把变更送到，返回 orderType:sourceId → status */
    private Map<String, Integer> waitForTodos(String patient, Map<String, Integer> expected) throws Exception {
        // TreeMap keeps keys sorted so a failing assertion prints both maps in the same order;
        // equals itself does not depend on order.
        Map<String, Integer> todos = new TreeMap<>();
        // Polls at most 60 times with 500 ms between rounds, about 30 seconds, and stops as soon
        // as the snapshot equals the expected map. On timeout the last snapshot is returned, so
        // the assertion shows what did arrive.
        for (int i = 0; i < 60 && !todos.equals(expected); i++) {
            Thread.sleep(500);
            todos.clear();
            for (JsonNode t : rest.getForObject("/api/patient-order-todo/patient/" + patient, JsonNode.class).get("data")) {
                // Keys look like drug:CP-1a2b3c4d-x, which is orderType, a colon, then sourceId.
                todos.put(t.get("orderType").asText() + ":" + t.get("sourceId").asText(), t.get("status").asInt());
            }
        }
        return todos;
    }

    @Test
    void orderRowsBecomePatientTodos() throws Exception {
        String p = "CP-" + UUID.randomUUID().toString().substring(0, 8);
        // CanalClientService 在应用上下文启动时已完成订阅
        execute(
            "INSERT INTO `byh-health-management`.offline_service_appointment (appointment_no, patient_id, appointment_status) VALUES ('" + p + "-a', '" + p + "', '1')",
            "INSERT INTO `byh-health-management`.followup_plan_provide (id, patient_id, followup_status) VALUES ('" + p + "-f', '" + p + "', '2')",
            "INSERT INTO `byh-health-management`.followup_plan_provide_detail (followup_provide_id, patient_id, send_status, review_status, type) VALUES ('" + p + "-d', '" + p + "', '2', '0', '1')",
            "INSERT INTO `nursing-care`.orders (view_id, patient_id, status) VALUES ('" + p + "-n', '" + p + "', '1')",
            "INSERT INTO `byh-online-outpatient`.inquiry_admission (id, patient_id, status, adm_type) VALUES ('" + p + "-i', '" + p + "', '2', '2')",
            "INSERT INTO `byh_medicalcloud_service`.mos_drug_main (x_id, patient_id, item_status) VALUES ('" + p + "-x', '" + p + "', '100')",
            "INSERT INTO `yh-wisdom-medical`.medical_appointment_info (orderNumber, patient_id, orderStatus) VALUES ('" + p + "-m', '" + p + "', '1')",
            "INSERT INTO `byh_medicalcloud_service`.mos_drug_main (x_id, patient_id, item_status) VALUES ('', '" + p + "', '30')",
            "INSERT INTO `yh-wisdom-medical`.medical_appointment_info (orderNumber, patient_id, orderStatus) VALUES ('" + p + "-bad', '" + p + "', 'done')");
        Map<String, Integer> expected = new TreeMap<>(Map.of(
            "offline_service_appointment:" + p + "-a", 1,
            "followup_plan_provide:" + p + "-f", 0,
            "followup_plan_provide_detail:" + p + "-d", 0,
            "nursing:" + p + "-n", 1,
            "inquiry_consultation:" + p + "-i", 10,
            "drug:" + p + "-x", 0,
            "medical_appointment:" + p + "-m", 1));
        assertEquals(expected, waitForTodos(p, expected));

        execute(
            "UPDATE `byh-health-management`.offline_service_appointment SET appointment_status = '2' WHERE appointment_no = '" + p + "-a'",
            "UPDATE `nursing-care`.orders SET status = '5' WHERE view_id = '" + p + "-n'",
            "UPDATE `byh_medicalcloud_service`.mos_drug_main SET item_status = '20' WHERE x_id = '" + p + "-x'",
            "DELETE FROM `yh-wisdom-medical`.medical_appointment_info WHERE orderNumber = '" + p + "-m'");
        // Appointment status 2 gives 0, nursing status 5 gives 0 and drug status 20 gives 1. The
        // deleted medical_appointment row keeps its earlier status 1 in the map.
        expected.put("offline_service_appointment:" + p + "-a", 0);
        expected.put("nursing:" + p + "-n", 0);
        expected.put("drug:" + p + "-x", 1);
        assertEquals(expected, waitForTodos(p, expected), "UPDATE 只改状态不新增，DELETE 不影响待办");
    }
}
