package com.lorlebex.ckys.common;

public class Commons {

	/** Prefix of the image paths that the shop server answers without a host. */
	public static String PHOTO_URL = EnvironmentConfig.getBaseUrl();
}
