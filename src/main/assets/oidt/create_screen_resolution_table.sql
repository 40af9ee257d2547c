CREATE TABLE IF NOT EXISTS screen_resolution (resolution INTEGER, time INTEGER, utc_time INTEGER);
