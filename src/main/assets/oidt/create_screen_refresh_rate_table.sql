CREATE TABLE IF NOT EXISTS screen_refresh_rate (refresh_rate INTEGER, time INTEGER, utc_time INTEGER);
