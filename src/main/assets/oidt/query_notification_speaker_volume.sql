SELECT volume, time, utc_time FROM notification_speaker_volume WHERE utc_time >= %d AND utc_time <= %d ORDER BY utc_time;
