package com.syteren.wallet;

public final class BuildConfig {
	public static final boolean DEBUG = Boolean.parseBoolean("true");
	public static final String APPLICATION_ID = "com.syteren.wallet.revamp";
	public static final String BUILD_TYPE = "debug";
	public static final int VERSION_CODE = 10;
	public static final String VERSION_NAME = "1.6.0-live-backend";
	public static final String SYTEREN_BASE_URL = "https://payments.example/";
}
