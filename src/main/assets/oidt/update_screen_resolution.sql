INSERT INTO screen_resolution (resolution, time, utc_time) VALUES (%d, %d, %d);
