package su.lorbelix.amosteel;

/**
 * Build configuration constants.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "su.lorbelix.amosteel";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 26;
  public static final String VERSION_NAME = "1.7.9";

  /** Primary site URL. */
  public static final String SITE_URL = "${portal.url}";

  /** Site host name. */
  public static final String SITE_HOST = "${portal.host}";
}
