SELECT current FROM machine_current WHERE screen_on = 1;
