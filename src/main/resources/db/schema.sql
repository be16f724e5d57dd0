-- The database schema of erp-server for PostgreSQL. Every statement only creates what is missing,
-- so the server runs it at each start (spring.sql.init) and it can be loaded by hand with
-- psql -f. Column names follow the entities and the mappers' SQL.

CREATE TABLE IF NOT EXISTS cl_auth_account (
    id SERIAL PRIMARY KEY,
    openid VARCHAR(255) NOT NULL UNIQUE,
    username VARCHAR(255) NOT NULL,
    password VARCHAR(255),
    type VARCHAR(50),
    enable INTEGER NOT NULL DEFAULT 1
);

CREATE TABLE IF NOT EXISTS cl_auth_user (
    id SERIAL PRIMARY KEY,
    openid VARCHAR(255) NOT NULL UNIQUE,
    email VARCHAR(255),
    nickname VARCHAR(255),
    type VARCHAR(100),
    active VARCHAR(10)
);

CREATE TABLE IF NOT EXISTS cl_auth_role (
    id INTEGER PRIMARY KEY,
    name VARCHAR(100) NOT NULL UNIQUE,
    display_name VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS cl_auth_permission (
    id SERIAL PRIMARY KEY,
    role_id INTEGER NOT NULL,
    permission VARCHAR(100) NOT NULL
);

CREATE TABLE IF NOT EXISTS cl_auth_user_role_relationship (
    id SERIAL PRIMARY KEY,
    user_id INTEGER NOT NULL,
    role_id INTEGER
);

CREATE TABLE IF NOT EXISTS cl_active_code (
    id SERIAL PRIMARY KEY,
    user_id INTEGER,
    type VARCHAR(50),
    code VARCHAR(255),
    expired_at TIMESTAMP,
    enable INTEGER NOT NULL DEFAULT 1
);

CREATE TABLE IF NOT EXISTS cl_settings (
    setting_key VARCHAR(255) PRIMARY KEY,
    setting_value TEXT,
    description VARCHAR(500),
    updated_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS cl_user_setting (
    setting_id SERIAL PRIMARY KEY,
    user_id INTEGER NOT NULL,
    name VARCHAR(255) NOT NULL,
    payload TEXT,
    UNIQUE (user_id, name)
);

CREATE TABLE IF NOT EXISTS cl_product (
    product_id BIGSERIAL PRIMARY KEY,
    project_key VARCHAR(100),
    vendor_number VARCHAR(255),
    customer_item_number VARCHAR(255),
    name VARCHAR(500),
    price DOUBLE PRECISION,
    size VARCHAR(255),
    unit VARCHAR(50),
    weight VARCHAR(100),
    unit_weight_basis VARCHAR(100),
    color VARCHAR(100),
    description TEXT,
    sku_number VARCHAR(255),
    upc_number VARCHAR(255),
    shipment_cumulative_quantity VARCHAR(100),
    shipment_cumulative_start_date VARCHAR(50),
    shipment_cumulative_end_date VARCHAR(50),
    payload TEXT,
    create_at TIMESTAMP,
    update_at TIMESTAMP
);

CREATE TABLE IF NOT EXISTS cl_option (
    option_id BIGSERIAL PRIMARY KEY,
    code VARCHAR(100),
    name VARCHAR(255),
    description TEXT,
    lang VARCHAR(20),
    create_at TIMESTAMP,
    update_at TIMESTAMP
);

CREATE TABLE IF NOT EXISTS cl_option_detail (
    detail_id BIGSERIAL PRIMARY KEY,
    op_code VARCHAR(100),
    name VARCHAR(255),
    value VARCHAR(500),
    description TEXT,
    lang VARCHAR(20),
    sort_by VARCHAR(20),
    active VARCHAR(10),
    create_at TIMESTAMP,
    update_at TIMESTAMP
);

CREATE TABLE IF NOT EXISTS cl_inventory (
    inventory_id BIGSERIAL PRIMARY KEY,
    project_key VARCHAR(100),
    vendor_number VARCHAR(255),
    quantity DOUBLE PRECISION DEFAULT 0,
    unit VARCHAR(50),
    price DOUBLE PRECISION DEFAULT 0,
    next_available_quantity DOUBLE PRECISION DEFAULT 0,
    next_available_date VARCHAR(50),
    status VARCHAR(50),
    create_at TIMESTAMP,
    update_at TIMESTAMP
);

CREATE TABLE IF NOT EXISTS cl_inventory_record (
    record_id BIGSERIAL PRIMARY KEY,
    vendor_number VARCHAR(255),
    quantity DOUBLE PRECISION DEFAULT 0,
    change DOUBLE PRECISION DEFAULT 0,
    record_content TEXT,
    record_type VARCHAR(50),
    create_user VARCHAR(255),
    create_at TIMESTAMP
);

CREATE TABLE IF NOT EXISTS cl_delivery_order (
    delivery_id BIGSERIAL PRIMARY KEY,
    project_key VARCHAR(100),
    serial_number VARCHAR(100),
    document_number VARCHAR(255),
    order_number VARCHAR(255),
    business_number VARCHAR(500),
    action_type VARCHAR(100),
    content TEXT,
    content_doc TEXT,
    delivery_number VARCHAR(255),
    delivery_doc TEXT,
    delivery_type VARCHAR(100),
    delivery_at TIMESTAMP,
    mapping_doc TEXT,
    status VARCHAR(50),
    file_uuid VARCHAR(100),
    create_at TIMESTAMP,
    update_at TIMESTAMP
);

CREATE TABLE IF NOT EXISTS cl_document_order (
    serial_number VARCHAR(100) PRIMARY KEY,
    project_key VARCHAR(100),
    document_number VARCHAR(255),
    document_type VARCHAR(100),
    order_number VARCHAR(255),
    business_number VARCHAR(500),
    document_doc TEXT,
    document_at TIMESTAMP,
    amount VARCHAR(100),
    mapping_doc TEXT,
    status VARCHAR(50),
    create_at TIMESTAMP
);

CREATE TABLE IF NOT EXISTS cl_payment_order (
    payment_id BIGSERIAL PRIMARY KEY,
    project_key VARCHAR(100),
    serial_number VARCHAR(100),
    order_number VARCHAR(255),
    business_number VARCHAR(500),
    amount VARCHAR(100),
    content TEXT,
    status VARCHAR(50),
    create_at TIMESTAMP,
    update_at TIMESTAMP
);

CREATE TABLE IF NOT EXISTS cl_order_record (
    record_id BIGSERIAL PRIMARY KEY,
    serial_number VARCHAR(100),
    document_number VARCHAR(255),
    business_number VARCHAR(500),
    message_code VARCHAR(100),
    message_zh TEXT,
    message_en TEXT,
    create_at TIMESTAMP
);

CREATE TABLE IF NOT EXISTS cl_locations (
    location_id BIGSERIAL PRIMARY KEY,
    name VARCHAR(255),
    party_id VARCHAR(255),
    agency_code VARCHAR(100),
    address TEXT,
    address_info TEXT,
    party_name VARCHAR(255),
    city_name VARCHAR(255),
    street VARCHAR(500),
    state_province_code VARCHAR(100),
    postal_code VARCHAR(50),
    country_code VARCHAR(50),
    create_at TIMESTAMP,
    update_at TIMESTAMP
);

CREATE TABLE IF NOT EXISTS cl_package_type (
    package_id BIGSERIAL PRIMARY KEY,
    project_key VARCHAR(100),
    package_type VARCHAR(100),
    package_type_agency_code VARCHAR(100),
    package_name VARCHAR(255),
    supplier_package_type VARCHAR(100),
    quantity_per_pack VARCHAR(100),
    quantity_unit VARCHAR(50),
    type_of_marking VARCHAR(100),
    package_size VARCHAR(100),
    package_weight VARCHAR(100),
    returnable_container_code VARCHAR(100),
    returnable_property_code VARCHAR(100),
    returnable_container_number VARCHAR(100),
    packaging_details_type_agency_code VARCHAR(100),
    packaging_related_information VARCHAR(500),
    packaging_details_type VARCHAR(100),
    packaging_related_information2 VARCHAR(500),
    packaging_details_type2 VARCHAR(100),
    description TEXT,
    payload TEXT,
    create_at TIMESTAMP,
    update_at TIMESTAMP
);

CREATE TABLE IF NOT EXISTS cl_material_mapping (
    mapping_id BIGSERIAL PRIMARY KEY,
    project_key VARCHAR(100),
    item_number VARCHAR(255),
    item_name VARCHAR(500),
    customer_item_number VARCHAR(255),
    payload TEXT,
    create_at TIMESTAMP,
    update_at TIMESTAMP
);

CREATE TABLE IF NOT EXISTS cl_project_conf (
    project_key VARCHAR(100) PRIMARY KEY,
    project_name_zh VARCHAR(255),
    project_name_en VARCHAR(255),
    description TEXT,
    config TEXT,
    sort_by VARCHAR(20)
);

-- columns in this order: the mapper inserts by position
CREATE TABLE IF NOT EXISTS cl_project_field (
    project_key VARCHAR(100) NOT NULL,
    module_kind VARCHAR(100) NOT NULL,
    category VARCHAR(100) NOT NULL,
    schema VARCHAR(255) NOT NULL,
    description TEXT,
    config TEXT
);

CREATE TABLE IF NOT EXISTS cl_serial_unique (
    serial_id BIGSERIAL PRIMARY KEY,
    serial_type VARCHAR(100),
    serial_value VARCHAR(100),
    create_at TIMESTAMP,
    update_at TIMESTAMP
);

CREATE TABLE IF NOT EXISTS cl_shared_files (
    file_uuid VARCHAR(100) PRIMARY KEY,
    filename VARCHAR(500),
    file_path TEXT,
    file_type VARCHAR(100),
    file_size BIGINT,
    remark TEXT,
    create_at TIMESTAMP,
    update_at TIMESTAMP
);
