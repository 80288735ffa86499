package com.solbenix.myaero;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: runs the app in Robolectric as a device would, from the manifest's launcher activity
 * to the screen it opens, against the web-service stand-in, and prints what that screen shows.
 * Run with: mvn -q test -Dtest=StartApp
 */
public class StartApp extends AppHost {

	@Test
	public void start() throws Exception {
		service();
		Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		Activity activity = null;
		// Follows each activity that starts another until none does, and the last one built is
		// printed. With no launch intent, activity stays null and the print fails.
		while (intent != null) {
			activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class), intent).setup().get();
			intent = nextStarted();
		}
		// the screen is ready when its loading dialog is gone
		waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
		System.out.println("Screen: " + activity.getClass().getSimpleName() + " - " + activity.getTitle());
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		// A hidden view is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) return;
		// Spinner is checked before ViewGroup because a Spinner is a ViewGroup, whose children
		// would be walked instead of its items.
		if (view instanceof Spinner) {
			Spinner spinner = (Spinner) view;
			for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++) {
				System.out.println("  Spinner item: " + spinner.getAdapter().getItem(i));
			}
		} else if (view instanceof TextView) {
			TextView text = (TextView) view;
			System.out.println("  " + view.getClass().getSimpleName() + ": " + text.getText()
					+ (text.getHint() != null ? " [" + text.getHint() + "]" : ""));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
