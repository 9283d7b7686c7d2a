package br.com.elbefen.aurora;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "br.com.elbefen.aurora.player";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 206;
  public static final String VERSION_NAME = "1.46.33";
  public static final String SITE_URL = "https://site.example";
}
