package com.wellaren.context;

import com.facebook.soloader.SoLoader;

/** The app under Robolectric, where Fresco's SoLoader finds no native library folder. */
public class TestApplicationContext extends ApplicationContext {
	@Override
	public void onCreate() {
		SoLoader.setInTestMode();
		super.onCreate();
	}
}
