// Stand-in for the AdWhirl ads SDK, which no registry serves: an empty view where the ad banner
// would be, so that the screens can add it to their layout.
package com.adwhirl;

import android.app.Activity;
import android.widget.FrameLayout;

public class AdWhirlLayout extends FrameLayout {

	/**
	 * Ignores the key and shows no ad, unlike AdWhirl.
	 */
	public AdWhirlLayout(Activity context, String keyAdWhirl) {
		super(context);
	}
}
