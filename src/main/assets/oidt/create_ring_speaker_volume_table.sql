CREATE TABLE IF NOT EXISTS ring_speaker_volume (volume INTEGER, time INTEGER, utc_time INTEGER);
