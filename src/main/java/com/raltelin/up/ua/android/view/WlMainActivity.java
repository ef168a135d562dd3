/*
 * Combines the Activity-mirroring and app-specific contracts into one main activity type.
 */
package com.raltelin.up.ua.android.view;

public interface WlMainActivity extends WlFragmentActivity, WlSpecificMainActivity {}
