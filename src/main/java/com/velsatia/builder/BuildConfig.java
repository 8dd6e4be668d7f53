package com.velsatia.builder;

/**
 * Contains constants that can be referenced by the application.
 */
public final class BuildConfig
{

	/**
	 * When DEBUG is true, many things change in the application to enable in app debugging.
	 * Should be set to false for release builds
	 */
	public static final boolean DEBUG = false;

}
