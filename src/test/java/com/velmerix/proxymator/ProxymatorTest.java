/*
 * Drives the proxymator screen under Robolectric and checks what it leaves in the saved settings,
 * the device log, the running helpers and the widget icon. Each test opens the screen with open(),
 * fills the four fields with type() and clicks the toggle or a menu item. Helpers log in the
 * background, so every log check goes through Phone.assertLogged, which polls. The Phone rule
 * gives each test a fresh data dir and kills whatever helpers ran from it. START and HELPERS are
 * also used by the widget tests, which expect the same commands from a tap.
 */
package com.velmerix.proxymator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.smaato.SOMA.SOMABanner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProxymatorTest {
	static final String[] START = {
		"iptables -P INPUT ACCEPT", "iptables -t nat -F", "iptables -t mangle -F OUTPUT",
		"iptables -t nat -A OUTPUT -p 6 -d ! 127.0.0.2 -j REDIRECT --to-port 1256",
		"setprop net.dns1 127.0.0.1" };
	// u2nl and dnsp as they start for a user of one character or less
	static final String[] HELPERS = { "u2nl 127.0.0.2 8080 1256",
		"dnsp -p 54321 -l 127.0.0.1 -h 127.0.0.2 -r 8080 -s http://nslookup.example/nslookup.php" };

	/**
	 * A fresh data dir per test keeps helper PIDs and copied files from one test out of the next.
	 */
	@Rule
	public Phone phone = new Phone();

	/**
	 * setup() takes the activity through create, start and resume, so the fields already hold the
	 * saved settings when this returns.
	 */
	private ActivityController<proxymator> open() {
		return Robolectric.buildActivity(proxymator.class).setup();
	}

	private String text(proxymator screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Only sets the fields; the tests show that nothing is saved until the toggle or menu item 0
	 * is used.
	 */
	private void type(proxymator screen, String ip, String port, String user, String pass) {
		((TextView) screen.findViewById(R.id.txtIP)).setText(ip);
		((TextView) screen.findViewById(R.id.txtPort)).setText(port);
		((TextView) screen.findViewById(R.id.txtUser)).setText(user);
		((TextView) screen.findViewById(R.id.txtPass)).setText(pass);
	}

	@Test
	public void openingFillsTheScreenAndCopiesTheHelpersOnce() throws Exception {
		// Seeded before opening so the screen loads these values; state true makes the toggle show
		// its stop label.
		Phone.settings().edit().putString("proxy_ip", "127.0.0.2").putString("proxy_port", "8080")
				.putString("proxy_user", "bob").putString("proxy_pass", "pw").putBoolean("state", true).commit();
		// A u2nl that already exists must survive opening (checked below), so helpers are copied
		// only when absent, while the missing iptables and dnsp get copied and marked executable.
		Files.writeString(phone.dataDir.toPath().resolve("u2nl"), "old");
		proxymator screen = open().get();

		assertEquals(List.of("127.0.0.2", "8080", "bob", "pw", "关闭"), List.of(text(screen, R.id.txtIP),
				text(screen, R.id.txtPort), text(screen, R.id.txtUser), text(screen, R.id.txtPass),
				text(screen, R.id.toggleButton)));
		assertTrue(text(screen, R.id.stdout).startsWith("ProxyMator v2.6"));
		assertTrue(screen.findViewById(R.id.BannerView) instanceof SOMABanner);
		for (String helper : new String[] { "iptables", "dnsp" }) {
			File copy = new File(phone.dataDir, helper);
			assertTrue(copy.canExecute());
			assertTrue(Files.readString(copy.toPath()).contains("Stand-in for the bundled " + helper));
		}
		assertEquals("old", Files.readString(phone.dataDir.toPath().resolve("u2nl")));
	}

	@Test
	public void toggleOnWithCredentialsStartsTheHelpersAndTurnsTheWidgetOn() throws Exception {
		int widget = Phone.placeWidget();
		proxymator screen = open().get();
		// The quote in the password checks that it reaches both commands and the settings
		// unchanged.
		type(screen, "127.0.0.2", "8080", "bob", "p'w");
		screen.findViewById(R.id.toggleButton).performClick();

		Phone.assertLogged(START);
		// A user longer than one character adds -u/-p to u2nl and -u/-x to dnsp.
		Phone.assertLogged("u2nl 127.0.0.2 8080 1256 -u bob -p p'w",
				"dnsp -p 54321 -l 127.0.0.1 -h 127.0.0.2 -r 8080 -u bob -x p'w -s http://nslookup.example/nslookup.php");
		assertEquals("关闭", text(screen, R.id.toggleButton));
		assertTrue(Phone.settings().getBoolean("state", false));
		assertEquals("p'w", Phone.settings().getString("proxy_pass", ""));
		assertEquals("on", Phone.icon(widget));
	}

	@Test
	public void toggleOnWithAOneCharacterUserPassesNoCredentials() throws Exception {
		proxymator screen = open().get();
		// With the one-character user "b", both helpers start exactly as in HELPERS, without
		// credentials.
		type(screen, "127.0.0.2", "8080", "b", "pw");
		screen.findViewById(R.id.toggleButton).performClick();

		Phone.assertLogged(HELPERS);
	}

	@Test
	public void toggleOffResetsTheRulesAndKillsTheHelpers() throws Exception {
		int widget = Phone.placeWidget();
		proxymator screen = open().get();
		// An empty user and password also give the plain HELPERS commands.
		type(screen, "127.0.0.2", "8080", "", "");
		screen.findViewById(R.id.toggleButton).performClick();
		Phone.assertLogged(HELPERS);
		// Two PIDs, one for u2nl and one for dnsp. The log is cleared so the checks after the
		// second click see only the stop output.
		List<String> pids = Phone.helperPids(phone.dataDir);
		assertEquals(2, pids.size());
		Phone.clearLog();

		screen.findViewById(R.id.toggleButton).performClick();

		// Stopping flushes the same rules but restores net.dns1 to the resolver that Phone.prepare
		// wrote into the device props.
		Phone.assertLogged("iptables -P INPUT ACCEPT", "iptables -t nat -F", "iptables -t mangle -F OUTPUT",
				"setprop net.dns1 " + Phone.RESOLVER);
		// No REDIRECT rule may be re-added on the way off.
		assertFalse(Phone.log().contains("REDIRECT"));
		assertEquals(List.of(), Phone.helperPids(phone.dataDir));
		// Each killed helper's PID is reported on the screen as its own "PID: n" line.
		for (String pid : pids) {
			assertTrue(text(screen, R.id.stdout).contains("PID: " + pid + "\n"));
		}
		assertEquals("启动", text(screen, R.id.toggleButton));
		assertFalse(Phone.settings().getBoolean("state", true));
		assertEquals("off", Phone.icon(widget));
	}

	@Test
	public void toggleWithAOneCharacterPortOnlyShowsTheToast() throws Exception {
		proxymator screen = open().get();
		// A one-character port is rejected like an empty field: a toast appears, nothing runs and
		// nothing is saved.
		type(screen, "127.0.0.2", "8", "bob", "pw");
		screen.findViewById(R.id.toggleButton).performClick();

		assertEquals(screen.getString(R.string.args_empty), ShadowToast.getTextOfLatestToast());
		assertEquals("", Phone.log());
		assertFalse(Phone.settings().contains("proxy_ip"));
		assertEquals("启动", text(screen, R.id.toggleButton));
	}

	@Test
	public void menuSavesShowsTheAboutDialogAndExits() throws Exception {
		proxymator screen = open().get();
		type(screen, "127.0.0.2", "8080", "bob", "pw");

		// Menu item 0 saves the typed fields with state false and runs nothing.
		shadowOf(screen).clickMenuItem(0);
		assertEquals("8080", Phone.settings().getString("proxy_port", ""));
		assertFalse(Phone.settings().getBoolean("state", true));
		assertEquals("", Phone.log());

		shadowOf(screen).clickMenuItem(1);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.about_proxymator), shadowOf(about).getMessage().toString());
		// The about dialog offers only the positive button; the looper must idle before the
		// dismissal takes effect.
		assertEquals(View.GONE, about.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		about.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(about.isShowing());

		// Menu item 2 finishes the activity.
		shadowOf(screen).clickMenuItem(2);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void pauseAndDestroySaveAndResumeReloads() throws Exception {
		Phone.settings().edit().putString("proxy_ip", "127.0.0.2").commit();
		ActivityController<proxymator> controller = open();
		// typed text is saved only by the toggle or menu 0, so pause saves what was loaded
		type(controller.get(), "127.0.0.3", "8080", "", "");
		controller.pause();
		assertEquals("127.0.0.2", Phone.settings().getString("proxy_ip", ""));

		Phone.settings().edit().putString("proxy_ip", "127.0.0.9").commit();
		controller.resume();
		Phone.settings().edit().putString("proxy_ip", "").commit();
		controller.pause().stop().destroy();
		assertEquals("127.0.0.9", Phone.settings().getString("proxy_ip", ""));
	}
}
