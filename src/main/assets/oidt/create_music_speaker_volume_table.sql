CREATE TABLE IF NOT EXISTS music_speaker_volume (volume INTEGER, time INTEGER, utc_time INTEGER);
