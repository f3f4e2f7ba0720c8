/*
 * Application that stores itself in a static field, which is null until onCreate runs, and then
 * has Master initialize with it.
 */
package com.belvatix.calculator.main;

import android.app.Application;

public class AppController extends Application
{
	private static AppController sInstance = null;

	//get running application
	public static AppController getInstance()
	{
		return sInstance;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		sInstance = this;

		//load sounds and saved rolls
		Master.getInstance().init(this);
	}
}
