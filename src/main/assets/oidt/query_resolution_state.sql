SELECT resolution, time, utc_time FROM screen_resolution WHERE utc_time >= %d AND utc_time <= %d ORDER BY utc_time;
