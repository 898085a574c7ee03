package es.garriren.netip;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "es.garriren.netip";
  public static final String BUILD_TYPE = "iiyama_54B1";
  public static final String VERSION_NAME = "2.00.24-IIYAMA_54B1";
  public static final int VERSION_CODE = 20024;
}
