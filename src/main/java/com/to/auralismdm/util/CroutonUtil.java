/*
 * Shows a dismissable Crouton banner over an activity, built from one of three layouts that each
 * need croutonTitle, croutonText and btnDismiss views. The two-argument variants take their title
 * from string resources, and every variant ends in make.
 */
package com.to.auralismdm.util;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.to.auralismdm.R;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;

public class CroutonUtil {

	public static void makeError(Activity activity, String text) {
		makeError(activity, text, activity.getString(R.string.error));
	}

	public static void makeError(Activity activity, String text, String title) {
		// With an infinite duration, error banners stay until the dismiss button is pressed.
		make(activity, text, title, R.layout.crouton_error, Configuration.DURATION_INFINITE);
	}

	public static void makeSuccess(Activity activity, String text) {
		makeSuccess(activity, text, activity.getString(R.string.success));
	}

	public static void makeSuccess(Activity activity, String text, String title) {
		// Success banners hide themselves after 5000 ms, while error and warning banners do not.
		make(activity, text, title, R.layout.crouton_success, 5000);
	}

	public static void makeWarning(Activity activity, String text) {
		makeWarning(activity, text, activity.getString(R.string.warning));
	}

	public static void makeWarning(Activity activity, String text, String title) {
		make(activity, text, title, R.layout.crouton_warning, Configuration.DURATION_INFINITE);
	}

	public static void make(final Activity activity, String text, String title, int crouton, int duration) {
		View croutonView = activity.getLayoutInflater().inflate(crouton, null);
		((TextView) croutonView.findViewById(R.id.croutonTitle)).setText(title);
		((TextView) croutonView.findViewById(R.id.croutonText)).setText(text);
		// The duration is either a millisecond count or Configuration.DURATION_INFINITE.
		final Configuration configuration = new Configuration.Builder().setDuration(duration).build();
		final Crouton finalCrouton = Crouton.make(activity, croutonView).setConfiguration(configuration);
		// The listener captures this exact Crouton, so a tap hides only the banner it belongs to.
		croutonView.findViewById(R.id.btnDismiss).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Crouton.hide(finalCrouton);
			}
		});
		finalCrouton.show();
	}
}
