CREATE TABLE IF NOT EXISTS notification_speaker_volume (volume INTEGER, time INTEGER, utc_time INTEGER);
