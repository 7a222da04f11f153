/*
 * Launches the app from AppStart on a clean server and no saved login, opens the screen it lands
 * on, prints that screen's visible texts and checks that it is New_Login.
 */
package com.garmelor;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmelor.ui.New_Login;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
/** The start: launches AppStart as the launcher does, lets the splash run out and prints the screen it lands on. */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

	@Test
	public void startWithoutSavedLoginLandsOnLogin() throws Exception {
		AppTestSupport.start();
		// launch returns the last intent AppStart's splash started, and open builds that activity
		// through resume.
		Activity screen = AppTestSupport.open(AppTestSupport.launch());
		StringBuilder texts = new StringBuilder();
		collect(screen.getWindow().getDecorView(), texts);
		System.out.println("Screen: " + screen.getClass().getSimpleName() + "\n" + texts);
		assertEquals(New_Login.class, screen.getClass());
	}

	/**
	 * Walks the view tree depth-first and skips a hidden view together with all its children. A
	 * TextView with empty text contributes its hint in brackets, for example an empty field with
	 * hint "账号" prints "  [账号]". A non-text view contributes its content description.
	 */
	private static void collect(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			String s = t.getText().length() > 0 ? t.getText().toString() : t.getHint() == null ? "" : "[" + t.getHint() + "]";
			if (s.length() > 0) {
				out.append("  ").append(s).append('\n');
			}
		} else if (v.getContentDescription() != null) {
			out.append("  (").append(v.getContentDescription()).append(")\n");
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}
}
