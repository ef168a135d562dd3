/*
 * Gives shared platform code this app's generated resource ids through one stateless instance;
 * drawables are exposed as the public reflected fields of R.drawable.
 */
package com.raltelin.up.ua.android.ssp;

import com.raltelin.up.ua.android.platform.RWrapper;

import java.lang.reflect.Field;

public final class SspRWrapper implements RWrapper {
	private static final RWrapper rWrapper = new SspRWrapper();

	@Override
	public int getAppNameId() { return R.string.app_name; }

	@Override
	public Field[] getDrawableResourceFields() { return R.drawable.class.getFields(); }

	public static RWrapper getInstance() { return rWrapper; }
}
