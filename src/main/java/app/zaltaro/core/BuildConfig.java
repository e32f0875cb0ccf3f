package app.zaltaro.core;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.gateway.remoteassist";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "allarchs";
  public static final int VERSION_CODE = 1632844855;
  public static final String VERSION_NAME = "2.11.0";
  public static final long BUILD_TIME = 1632844856771L;
}
