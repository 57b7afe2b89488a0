package jalnoza.YFNewSupplier;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jalnoza.YFNewSupplier";
  public static final String BUILD_TYPE = "release";
  public static final String OAK = "YOUR_OAK";
  public static final String UTSVersion = "44443145334332";
  public static final int VERSION_CODE = 218;
  public static final String VERSION_NAME = "2.9.53";
}
