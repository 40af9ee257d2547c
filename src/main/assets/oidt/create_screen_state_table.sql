CREATE TABLE IF NOT EXISTS screen_state (status INTEGER, time INTEGER, utc_time INTEGER, rm INTEGER);
