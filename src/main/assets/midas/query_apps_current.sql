SELECT pkg, current FROM app_current;
