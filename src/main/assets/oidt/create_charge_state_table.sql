CREATE TABLE IF NOT EXISTS charge_state (status INTEGER, time INTEGER, utc_time INTEGER, rm INTEGER);
