package app.synotia.tv;

/**
 * Build-time flags and version information.
 */
public final class BuildConfig {
  /** True for debug builds. */
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  /** Application identifier (package name). */
  public static final String APPLICATION_ID = "app.synotia.tv";

  /** Build variant name. */
  public static final String BUILD_TYPE = "debug";

  public static final int VERSION_CODE = 20;
  public static final String VERSION_NAME = "1.1.16";
}
