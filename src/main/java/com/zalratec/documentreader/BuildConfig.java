package com.zalratec.documentreader;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
