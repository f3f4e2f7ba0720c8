/*
 * Button subclass that passes its context and layout attributes straight to Button and adds
 * nothing.
 */
package com.belvatix.calculator.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class CustomButton extends Button
{
	public CustomButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
