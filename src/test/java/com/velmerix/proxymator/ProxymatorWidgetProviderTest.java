/*
 * Checks the home-screen widget: the icon and tap intent of newly placed widgets, taps that switch
 * the proxy on and off from the saved settings, a tap with no IP saved, and the enabled broadcast
 * restarting the helpers. Tests hand broadcasts straight to a new provider's onReceive and render
 * the views it built to read the icon. openAppWith opens the screen first so the helpers are
 * copied into the data dir before a tap needs them.
 */
package com.velmerix.proxymator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProxymatorWidgetProviderTest {
	@Rule
	public Phone phone = new Phone();
	Application app = RuntimeEnvironment.getApplication();

	/** Opens the app once, which copies the helpers, and saves the proxy's settings. */
	private void openAppWith(String ip, String port, boolean state) {
		Robolectric.buildActivity(proxymator.class).setup();
		// Written after the screen is set up, so these are the values the next broadcast reads.
		Phone.settings().edit().putString("proxy_ip", ip).putString("proxy_port", port)
				.putBoolean("state", state).commit();
	}

	/** Delivers a broadcast to a provider as Android does, and returns the widget its views show. */
	private View receive(String action) {
		ProxymatorWidgetProvider provider = new ProxymatorWidgetProvider();
		provider.onReceive(app, new Intent(action));
		// views holds the remote views the provider last built; applying them inflates a real
		// widget whose icon and click can be checked.
		return provider.views.apply(app, new FrameLayout(app));
	}

	@Test
	public void placedWidgetsGetTheTapIntentAndTheSavedIcon() throws Exception {
		int off = Phone.placeWidget();
		Phone.settings().edit().putBoolean("state", true).commit();
		// The icon follows the state saved when a widget is placed: the first is placed with state
		// unset and shows off, the second after state true and shows on.
		int on = Phone.placeWidget();
		assertEquals("off", Phone.icon(off));
		assertEquals("on", Phone.icon(on));

		shadowOf(AppWidgetManager.getInstance(app)).getViewFor(on).findViewById(R.id.icone).performClick();
		// Clicking the icon sends a broadcast with the tap action to the provider class itself.
		Intent tap = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals(ProxymatorWidgetProvider.ACTION_WIDGET_TAP, tap.getAction());
		assertEquals(ProxymatorWidgetProvider.class.getName(), tap.getComponent().getClassName());
	}

	@Test
	public void tapStartsThenStopsTheProxy() throws Exception {
		// With state false, the first tap switches the proxy on.
		openAppWith("127.0.0.2", "8080", false);

		View shown = receive(ProxymatorWidgetProvider.ACTION_WIDGET_TAP);
		assertEquals("on", Phone.icon(shown));
		Phone.assertLogged(ProxymatorTest.START);
		Phone.assertLogged(ProxymatorTest.HELPERS);
		assertTrue(Phone.settings().getBoolean("state", false));
		assertEquals(2, Phone.helperPids(phone.dataDir).size());

		// the widget as the tap left it still answers taps
		shown.findViewById(R.id.icone).performClick();
		// The views that the tap rebuilt still carry the tap intent, so a rebuild does not lose
		// the click.
		assertEquals(ProxymatorWidgetProvider.ACTION_WIDGET_TAP, shadowOf(app).getBroadcastIntents().get(0).getAction());
		assertEquals("off", Phone.icon(receive(ProxymatorWidgetProvider.ACTION_WIDGET_TAP)));
		// The second tap stops the proxy: the resolver is restored and both helpers are gone.
		Phone.assertLogged("setprop net.dns1 " + Phone.RESOLVER);
		assertEquals(0, Phone.helperPids(phone.dataDir).size());
		assertFalse(Phone.settings().getBoolean("state", true));
	}

	@Test
	public void tapWithoutIpShowsTheToastAndOpensTheScreen() throws Exception {
		// An empty IP makes a tap show the toast and open the screen, keeping state true and the
		// on icon while running nothing.
		openAppWith("", "8080", true);
		assertEquals("on", Phone.icon(receive(ProxymatorWidgetProvider.ACTION_WIDGET_TAP)));

		assertEquals(app.getString(R.string.wargs_empty), ShadowToast.getTextOfLatestToast());
		assertEquals(proxymator.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(Phone.settings().getBoolean("state", false));
		assertEquals("", Phone.log());
	}

	@Test
	public void enablingRestartsTheProxyOnlyWhenNoHelperRuns() throws Exception {
		openAppWith("127.0.0.2", "8080", true);
		// With state true and no helper running, enabling starts the helpers. The second enable
		// finds both still running, so it logs nothing.
		receive(AppWidgetManager.ACTION_APPWIDGET_ENABLED);
		Phone.assertLogged(ProxymatorTest.HELPERS);
		Phone.clearLog();

		receive(AppWidgetManager.ACTION_APPWIDGET_ENABLED);
		assertEquals("", Phone.log());
		assertEquals(2, Phone.helperPids(phone.dataDir).size());
	}
}
