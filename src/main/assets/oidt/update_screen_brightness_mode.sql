INSERT INTO screen_brightness_mode (mode, time, utc_time) VALUES (%d, %d, %d);
