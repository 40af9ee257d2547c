INSERT INTO screen_refresh_rate (refresh_rate, time, utc_time) VALUES (%d, %d, %d);
