package net.obmetra.balance;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.smartbalancing.flex2";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Flex2";
  public static final int VERSION_CODE = 312;
  public static final String VERSION_NAME = "1.0.189";
}
