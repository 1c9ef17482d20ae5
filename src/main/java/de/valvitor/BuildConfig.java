package de.valvitor;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.valvitor";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "production";
  public static final int VERSION_CODE = 35;
  public static final String VERSION_NAME = "0.9.30";
  public static final String API_BASE_URL = "https://club-api.example/";
  public static final String ENVIRONMENT_NAME = "";
  public static final String SENTRY_DSN = "";
}
