/*
 * Holds this app's custom permission names as string constants, each prefixed with the app's
 * package name.
 */
package ru.zenlaro.android;

public final class Manifest {

	public static final class permission {
		/** Permission for push notifications */
		public static final String C2D_MESSAGE="ru.zenlaro.android.permission.C2D_MESSAGE";
		public static final String MAPS_RECEIVE="ru.zenlaro.android.permission.MAPS_RECEIVE";
	}
}
