package com.zalnodex.tyres;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
