INSERT INTO power_state (status, time, utc_time, rm) VALUES (%d, %d, %d, %d);
