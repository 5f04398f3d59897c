-- 其他系统的源表替身：只含 CanalEventListener 读取的列和主键。
-- 状态列用字符串，与 binlog 中的值一样由监听器自己解析。

CREATE DATABASE IF NOT EXISTS `byh-health-management` DEFAULT CHARSET utf8mb4;
CREATE TABLE IF NOT EXISTS `byh-health-management`.offline_service_appointment (
    id                 BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    appointment_no     VARCHAR(64),
    patient_id         VARCHAR(64),
    appointment_status VARCHAR(16)
);
CREATE TABLE IF NOT EXISTS `byh-health-management`.followup_plan_provide (
    id              VARCHAR(64) NOT NULL PRIMARY KEY,
    patient_id      VARCHAR(64),
    followup_status VARCHAR(16)
);
CREATE TABLE IF NOT EXISTS `byh-health-management`.followup_plan_provide_detail (
    id                  BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    followup_provide_id VARCHAR(64),
    patient_id          VARCHAR(64),
    send_status         VARCHAR(16),
    review_status       VARCHAR(16),
    type                VARCHAR(16)
);

CREATE DATABASE IF NOT EXISTS `nursing-care` DEFAULT CHARSET utf8mb4;
CREATE TABLE IF NOT EXISTS `nursing-care`.orders (
    id         BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    view_id    VARCHAR(64),
    patient_id VARCHAR(64),
    status     VARCHAR(16)
);

CREATE DATABASE IF NOT EXISTS `byh-online-outpatient` DEFAULT CHARSET utf8mb4;
CREATE TABLE IF NOT EXISTS `byh-online-outpatient`.inquiry_admission (
    id         VARCHAR(64) NOT NULL PRIMARY KEY,
    patient_id VARCHAR(64),
    status     VARCHAR(16),
    adm_type   VARCHAR(16)
);

CREATE DATABASE IF NOT EXISTS `byh_medicalcloud_service` DEFAULT CHARSET utf8mb4;
CREATE TABLE IF NOT EXISTS `byh_medicalcloud_service`.mos_drug_main (
    id          BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    x_id        VARCHAR(64),
    patient_id  VARCHAR(64),
    item_status VARCHAR(16)
);

CREATE DATABASE IF NOT EXISTS `yh-wisdom-medical` DEFAULT CHARSET utf8mb4;
CREATE TABLE IF NOT EXISTS `yh-wisdom-medical`.medical_appointment_info (
    id          BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    orderNumber VARCHAR(64),
    patient_id  VARCHAR(64),
    orderStatus VARCHAR(16)
);
