package dk.jp.android;

/** What the Android build would generate: the release build's constants. */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "dk.jp.android";
  public static final String BUILD_TYPE = "release";
  /** The consent SDK runs (as AuthConstants.usercentricsEnabled). */
  public static final boolean usercentricsEnabled = true;
  /** The article's reading-list control stands under its title (true) or after its byline (false). */
  public static final boolean place_article_reading_list_control_under_header = false;
}
