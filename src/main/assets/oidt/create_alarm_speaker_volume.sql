CREATE TABLE IF NOT EXISTS alarm_speaker_volume (volume INTEGER, time INTEGER, utc_time INTEGER);
