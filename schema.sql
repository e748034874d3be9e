CREATE DATABASE IF NOT EXISTS peleza_db_local;
CREATE TABLE IF NOT EXISTS peleza_db_local.pel_individual_id (
  identity_number VARCHAR(32) PRIMARY KEY,
  iprs_photo MEDIUMTEXT,
  photo_generated_status CHAR(2)
);
