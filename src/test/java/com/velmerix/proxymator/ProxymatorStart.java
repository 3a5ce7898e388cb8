package com.velmerix.proxymator;

import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does the launcher's part under Robolectric, opening the activity proxymator and
 * placing the widget, then prints the screen, the data dir and the widget's icon. The plain test
 * run leaves it out; the README's start command runs it with -Dtest.
 */
@RunWith(RobolectricTestRunner.class)
public class ProxymatorStart {
	@Test
	public void start() throws Exception {
		File dataDir = Phone.prepare();
		int widget = Phone.placeWidget();
		proxymator screen = Robolectric.buildActivity(proxymator.class).setup().get();
		System.out.println("== " + screen.getTitle() + " ==");
		for (int id : new int[] { R.id.txtIP, R.id.txtPort, R.id.txtUser, R.id.txtPass }) {
			TextView field = screen.findViewById(id);
			System.out.println(field.getHint() + ": " + field.getText());
		}
		System.out.println("[" + ((TextView) screen.findViewById(R.id.toggleButton)).getText() + "]");
		System.out.println(((TextView) screen.findViewById(R.id.stdout)).getText());
		System.out.println("[" + ((TextView) screen.findViewById(R.id.BannerView)).getText() + "]");
		for (File helper : dataDir.listFiles()) {
			System.out.println(helper + (helper.canExecute() ? " (executable)" : ""));
		}
		System.out.println("widget icon: " + Phone.icon(widget));
	}
}
