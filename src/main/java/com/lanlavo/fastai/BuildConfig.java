package com.lanlavo.fastai;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.lanlavo.fastai";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 55;
    public static final String VERSION_NAME = "1.30";
    public static final String VERSION_RELEASE_DATE = "03.11.2026";
}
