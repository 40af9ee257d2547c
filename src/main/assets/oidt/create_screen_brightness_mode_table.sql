CREATE TABLE IF NOT EXISTS screen_brightness_mode (mode INTEGER, time INTEGER, utc_time INTEGER);
