package com.brasavex.chaupar;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.gameberry.jackaroo.card.board.game";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ludo";
  public static final int VERSION_CODE = 8;
  public static final String VERSION_NAME = "1.0.4";
}
