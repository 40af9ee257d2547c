SELECT refresh_rate, time, utc_time FROM screen_refresh_rate WHERE utc_time >= %d AND utc_time <= %d ORDER BY utc_time;
