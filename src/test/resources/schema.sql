CREATE TABLE dept (
    id BIGINT PRIMARY KEY,
    name VARCHAR(64)
);

CREATE TABLE app_user (
    id BIGINT PRIMARY KEY,
    name VARCHAR(64),
    age INT,
    dept_id BIGINT,
    note VARCHAR(128)
);
