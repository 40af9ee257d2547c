CREATE TABLE IF NOT EXISTS power_state (status INTEGER, time INTEGER, utc_time INTEGER, rm INTEGER);
