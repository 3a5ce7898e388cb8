/*
 * Stand-in for the ad SDK's banner, which is not served and whose ad service is not rebuilt: a
 * plain placeholder view that shows where the ad goes and fetches nothing.
 */
package com.smaato.SOMA;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class SOMABanner extends TextView {

	public SOMABanner(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("AD");
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.LTGRAY);
		setTextColor(Color.BLACK);
	}

	public static void setPubID(String pubID) {
	}

	public static void setAdID(String adID) {
	}

	// Would ask the ad service for a new ad every given number of seconds; the stand-in has none.
	public void nextAd(int seconds) {
	}
}
