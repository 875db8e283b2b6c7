CREATE TABLE IF NOT EXISTS uc_user (
    user_id BIGINT AUTO_INCREMENT PRIMARY KEY,
    user_status SMALLINT
);

CREATE TABLE IF NOT EXISTS uc_account (
    account_id BIGINT AUTO_INCREMENT PRIMARY KEY,
    user_id BIGINT NOT NULL,
    account_no VARCHAR(64),
    password VARCHAR(64),
    related_mobile_number VARCHAR(32),
    app_code VARCHAR(64),
    user_type SMALLINT,
    account_type SMALLINT,
    status SMALLINT,
    is_active INT DEFAULT 0
);

CREATE TABLE IF NOT EXISTS uc_patient_user (
    user_id BIGINT PRIMARY KEY,
    contact_mobile VARCHAR(32),
    user_status SMALLINT
);

CREATE TABLE IF NOT EXISTS uc_alipay_auth (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    account_id BIGINT,
    user_id BIGINT,
    user_type INT,
    app_code VARCHAR(64),
    alipay_user_id VARCHAR(64),
    nickname VARCHAR(128),
    head_portrait VARCHAR(512),
    subordinate_type INT,
    status INT
);

CREATE TABLE IF NOT EXISTS uc_alipay_config (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    app_code VARCHAR(64) NOT NULL UNIQUE,
    app_id VARCHAR(64),
    private_key TEXT,
    alipay_public_key TEXT,
    secret VARCHAR(128)
);

CREATE TABLE IF NOT EXISTS uc_wx_auth (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    account_id BIGINT,
    user_id BIGINT,
    user_type INT,
    wx_openid VARCHAR(128),
    subordinate_type INT,
    app_id_type VARCHAR(64),
    nickname VARCHAR(128),
    head_portrait VARCHAR(512),
    status INT,
    create_time DATETIME,
    update_time DATETIME
);

CREATE TABLE IF NOT EXISTS uc_baidu_config (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    app_code VARCHAR(64) NOT NULL UNIQUE,
    app_key VARCHAR(128),
    app_secret VARCHAR(128),
    access_token VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS uc_baidu_empower (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    swan_id VARCHAR(128) NOT NULL UNIQUE,
    is_empower INT,
    create_time DATETIME,
    update_time DATETIME
);
