package com.velmerix.proxymator;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/**
 * The rooted phone as the tests and the start see it: the app's data directory, the device log
 * that the stand-ins in stubs/ write, and a home screen on which the widget is placed. As a test
 * rule it prepares the data dir before each test and stops the helpers it started after.
 */
class Phone extends ExternalResource {
	static final Path DEVICE_LOG = Paths.get(System.getenv("DEVICE_LOG"));
	static final String RESOLVER = "10.0.2.3";

	File dataDir;

	@Override
	protected void before() throws Exception {
		dataDir = prepare();
	}

	@Override
	protected void after() {
		try {
			new ProcessBuilder("pkill", "-f", dataDir + "/").start().waitFor();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Points the app's data dir at a fresh folder named as on the phone, empties the log, and
	 * sets the phone's resolver.
	 */
	static File prepare() throws Exception {
		File dir = new File(Files.createTempDirectory("phone").toFile(), "com.velmerix.proxymator");
		dir.mkdir();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.dataDir = dir.getPath();
		clearLog();
		Files.writeString(Paths.get(System.getenv("DEVICE_PROPS")), "net.dns1=" + RESOLVER + "\n");
		return dir;
	}

	static void clearLog() throws Exception {
		Files.write(DEVICE_LOG, new byte[0]);
	}

	static String log() throws Exception {
		return new String(Files.readAllBytes(DEVICE_LOG), "UTF-8");
	}

	/** Waits up to ten seconds for each line in the device log, as helpers log in the background. */
	static void assertLogged(String... lines) throws Exception {
		for (int wait = 0; !log().lines().toList().containsAll(List.of(lines)) && wait < 100; wait++) {
			Thread.sleep(100);
		}
		assertTrue(log(), log().lines().toList().containsAll(List.of(lines)));
	}

	static SharedPreferences settings() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("proxymator.prefs", Context.MODE_PRIVATE);
	}

	/** The PIDs of the helpers that run from the data dir. */
	static List<String> helperPids(File dir) throws Exception {
		Process pgrep = new ProcessBuilder("pgrep", "-f", dir + "/").start();
		List<String> pids = new String(pgrep.getInputStream().readAllBytes(), "UTF-8").lines().toList();
		pgrep.waitFor();
		return pids;
	}

	/** Lists the widget among the installed providers and places it, as a person would. */
	static int placeWidget() {
		Application app = RuntimeEnvironment.getApplication();
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName(app, ProxymatorWidgetProvider.class);
		shadowOf(AppWidgetManager.getInstance(app)).addInstalledProvider(info);
		return shadowOf(AppWidgetManager.getInstance(app)).createWidget(ProxymatorWidgetProvider.class,
				R.layout.proxymator_widget);
	}

	/** The icon a widget's view shows: "on", "off" or "none". */
	static String icon(View widget) {
		ImageView icone = widget.findViewById(R.id.icone);
		if (icone.getDrawable() == null) {
			return "none";
		}
		int res = shadowOf(icone.getDrawable()).getCreatedFromResId();
		return res == R.drawable.on ? "on" : res == R.drawable.off ? "off" : "other";
	}

	static String icon(int widgetId) {
		return icon(shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
				.getViewFor(widgetId));
	}
}
