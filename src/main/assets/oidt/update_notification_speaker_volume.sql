INSERT INTO notification_speaker_volume (volume, time, utc_time) VALUES (%d, %d, %d);
