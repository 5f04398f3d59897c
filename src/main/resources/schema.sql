-- braralio-ai 数据表（启动时执行，已存在则跳过）

CREATE TABLE IF NOT EXISTS chat_message (
    id            VARCHAR(32)  NOT NULL COMMENT '主键ID',
    view_id       VARCHAR(64)  COMMENT '展示ID',
    from_user     VARCHAR(128) COMMENT '发送者',
    to_user       VARCHAR(128) COMMENT '接收者',
    message       MEDIUMTEXT   COMMENT '消息内容',
    msg_type      VARCHAR(32)  COMMENT '消息类型',
    conversion_id VARCHAR(128) COMMENT '会话ID',
    hospital_id   VARCHAR(64)  COMMENT '医院ID',
    delivered     TINYINT      NOT NULL DEFAULT 0 COMMENT '是否已送达',
    status        TINYINT      NOT NULL DEFAULT 0 COMMENT '0-正常，1-已撤回，2-已删除',
    create_time   DATETIME     COMMENT '创建时间',
    PRIMARY KEY (id),
    KEY idx_chat_message_conversion (conversion_id),
    KEY idx_chat_message_hospital_user (hospital_id, from_user)
) DEFAULT CHARSET = utf8mb4 COMMENT '聊天消息';

CREATE TABLE IF NOT EXISTS chat_session (
    id                   VARCHAR(32)  NOT NULL COMMENT '主键ID',
    view_id              VARCHAR(64)  COMMENT '展示ID',
    user_id              VARCHAR(128) COMMENT '用户ID',
    hospital_id          VARCHAR(64)  COMMENT '医院ID',
    dify_conversation_id VARCHAR(128) COMMENT 'Dify会话ID',
    dify_user_id         VARCHAR(128) COMMENT 'Dify用户ID',
    session_title        VARCHAR(255) COMMENT '会话标题',
    last_message         TEXT         COMMENT '最后一条消息',
    last_message_type    VARCHAR(32)  COMMENT '最后一条消息类型',
    message_count        INT          NOT NULL DEFAULT 0 COMMENT '消息数量',
    status               TINYINT      NOT NULL DEFAULT 0 COMMENT '0-正常，1-归档，2-删除',
    create_time          DATETIME     COMMENT '创建时间',
    update_time          DATETIME     COMMENT '更新时间',
    PRIMARY KEY (id),
    KEY idx_chat_session_dify (dify_conversation_id),
    KEY idx_chat_session_user (user_id, hospital_id)
) DEFAULT CHARSET = utf8mb4 COMMENT '聊天会话';

CREATE TABLE IF NOT EXISTS hospital_workflow (
    id            VARCHAR(32)  NOT NULL COMMENT '主键ID',
    view_id       VARCHAR(64)  COMMENT '展示ID',
    hospital_id   VARCHAR(64)  NOT NULL COMMENT '医院ID',
    workflow_name VARCHAR(128) COMMENT '工作流名称',
    workflow_type VARCHAR(32)  NOT NULL DEFAULT 'general' COMMENT '工作流类型',
    dify_api_url  VARCHAR(255) COMMENT 'Dify API地址',
    dify_api_key  VARCHAR(255) COMMENT 'Dify API密钥',
    dify_app_id   VARCHAR(128) COMMENT 'Dify知识库数据集ID',
    status        TINYINT      NOT NULL DEFAULT 1 COMMENT '1-启用，0-禁用',
    priority      INT          NOT NULL DEFAULT 100 COMMENT '优先级，越小越优先',
    create_time   DATETIME     COMMENT '创建时间',
    update_time   DATETIME     COMMENT '更新时间',
    PRIMARY KEY (id),
    KEY uk_hospital_workflow_type (hospital_id, workflow_type)
) DEFAULT CHARSET = utf8mb4 COMMENT '医院工作流配置';

CREATE TABLE IF NOT EXISTS patient_session (
    id                   BIGINT       NOT NULL AUTO_INCREMENT COMMENT '主键ID',
    patient_id           VARCHAR(128) NOT NULL COMMENT '患者ID',
    dify_user_id         VARCHAR(255) COMMENT 'Dify用户ID',
    dify_conversation_id VARCHAR(128) COMMENT 'Dify会话ID',
    hospital_id          VARCHAR(64)  NOT NULL COMMENT '医院ID',
    workflow_type        VARCHAR(32)  NOT NULL COMMENT '工作流类型',
    status               TINYINT      NOT NULL DEFAULT 1 COMMENT '1-活跃，0-已结束',
    create_time          DATETIME     COMMENT '创建时间',
    update_time          DATETIME     COMMENT '更新时间',
    PRIMARY KEY (id),
    KEY idx_patient_session_active (patient_id, hospital_id, workflow_type, status),
    KEY idx_patient_session_dify (dify_conversation_id)
) DEFAULT CHARSET = utf8mb4 COMMENT '患者会话';

CREATE TABLE IF NOT EXISTS patient_order_todo (
    id          BIGINT       NOT NULL AUTO_INCREMENT COMMENT '主键ID',
    order_type  VARCHAR(64)  NOT NULL COMMENT '订单类型',
    source_id   VARCHAR(128) NOT NULL COMMENT '源订单ID',
    patient_id  VARCHAR(128) NOT NULL COMMENT '患者ID',
    status      INT          NOT NULL DEFAULT 0 COMMENT '待办状态',
    create_time DATETIME     COMMENT '创建时间',
    update_time DATETIME     COMMENT '更新时间',
    PRIMARY KEY (id),
    KEY uk_patient_order_todo_source (order_type, source_id),
    KEY idx_patient_order_todo_patient (patient_id, status)
) DEFAULT CHARSET = utf8mb4 COMMENT '患者订单待办';

CREATE TABLE IF NOT EXISTS tts_audio_cache (
    id            BIGINT       NOT NULL AUTO_INCREMENT COMMENT '主键ID',
    cache_key     VARCHAR(64)  NOT NULL COMMENT '缓存键',
    message_id    VARCHAR(128) COMMENT '消息ID',
    text_content  TEXT         COMMENT '文本内容',
    text_hash     VARCHAR(64)  COMMENT '文本哈希',
    hospital_id   VARCHAR(64)  COMMENT '医院ID',
    workflow_type VARCHAR(32)  COMMENT '工作流类型',
    user_id       VARCHAR(128) COMMENT '用户ID',
    oss_url       VARCHAR(512) COMMENT 'OSS音频地址',
    file_size     BIGINT       COMMENT '文件大小',
    duration      DOUBLE       COMMENT '音频时长（秒）',
    hit_count     INT          NOT NULL DEFAULT 0 COMMENT '命中次数',
    last_hit_time DATETIME     COMMENT '最后命中时间',
    status        TINYINT      NOT NULL DEFAULT 1 COMMENT '1-有效，0-已删除',
    create_time   DATETIME     COMMENT '创建时间',
    update_time   DATETIME     COMMENT '更新时间',
    PRIMARY KEY (id),
    KEY uk_tts_audio_cache_key (cache_key),
    KEY idx_tts_audio_cache_message (message_id),
    KEY idx_tts_audio_cache_text (text_hash, hospital_id, workflow_type)
) DEFAULT CHARSET = utf8mb4 COMMENT 'TTS音频缓存';

CREATE TABLE IF NOT EXISTS stt_voice_cache (
    id              BIGINT       NOT NULL AUTO_INCREMENT COMMENT '主键ID',
    cache_key       VARCHAR(64)  NOT NULL COMMENT '缓存键',
    dify_message_id VARCHAR(128) COMMENT 'Dify消息ID',
    user_id         VARCHAR(128) COMMENT '用户ID',
    hospital_id     VARCHAR(64)  COMMENT '医院ID',
    workflow_type   VARCHAR(32)  COMMENT '工作流类型',
    conversation_id VARCHAR(128) COMMENT '会话ID',
    audio_url       VARCHAR(512) COMMENT '语音文件地址',
    file_name       VARCHAR(255) COMMENT '文件名',
    content_type    VARCHAR(64)  COMMENT '文件类型',
    file_size       BIGINT       COMMENT '文件大小',
    duration        DOUBLE       COMMENT '语音时长（秒）',
    language        VARCHAR(16)  COMMENT '语言',
    recognized_text TEXT         COMMENT '识别文本',
    hit_count       INT          NOT NULL DEFAULT 0 COMMENT '命中次数',
    last_hit_time   DATETIME     COMMENT '最后命中时间',
    status          TINYINT      NOT NULL DEFAULT 1 COMMENT '1-启用，0-删除',
    create_time     DATETIME     COMMENT '创建时间',
    update_time     DATETIME     COMMENT '更新时间',
    PRIMARY KEY (id),
    KEY uk_stt_voice_cache_key (cache_key),
    KEY idx_stt_voice_cache_message (dify_message_id),
    KEY idx_stt_voice_cache_conversation (conversation_id)
) DEFAULT CHARSET = utf8mb4 COMMENT 'STT语音缓存';
