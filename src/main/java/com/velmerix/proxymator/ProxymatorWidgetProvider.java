/*
 * Runs a home-screen widget that switches a root-level traffic redirect on and off. A tap reads
 * the saved proxy settings. It then either rebuilds the iptables rules and launches the u2nl and
 * dnsp helpers through su, or flushes the rules and kills those helpers. The settings live in
 * static fields, so getPrefs must run before any start or stop for data_dir, ip, port, user and
 * pass to be current. setPrefs saves the on/off state, and the widget icon shows it; onUpdate and
 * onReceive push that icon to the widget through the shared RemoteViews.
 */
package com.velmerix.proxymator;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class ProxymatorWidgetProvider extends AppWidgetProvider {

	/**
	 * The click PendingIntent in onUpdate uses this action string and onReceive matches against
	 * it, so the two must stay equal for taps to be recognised.
	 */
	public static String ACTION_WIDGET_TAP = "ActionReceiverTap";
	public static final String PREF_FILE_NAME = "px";	
	/**
	 * These fields are static, so every provider instance in the process sees the values last
	 * loaded by getPrefs.
	 */
	private static boolean status = false;
	private static String ip = "";
	private static String port = "";
	private static String user = "";
	private static String pass = "";
	private String data_dir;
	RemoteViews views;

	{
		// Built once per provider instance; onUpdate and onReceive both change this same object
		// and push it to the widget.
		views = new RemoteViews("com.velmerix.proxymator",
				R.layout.proxymator_widget);
	}

	private void getPrefs(Context c) {

		// Get data_dir path
		try {
			// If the lookup fails, the exception is only logged and data_dir keeps whatever value
			// it already had.
			data_dir = c.getPackageManager().getApplicationInfo(c.getPackageName(), 0).dataDir;
		} catch (final PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		SharedPreferences settings = c.getSharedPreferences("proxymator.prefs",
				Context.MODE_PRIVATE);
		status = settings.getBoolean("state", false);
		port = settings.getString("proxy_port", "");
		ip = settings.getString("proxy_ip", "");
		user = settings.getString("proxy_user", "");
		pass = settings.getString("proxy_pass", "");
	}

	private void setPrefs(Context c) {
		SharedPreferences settings = c.getSharedPreferences("proxymator.prefs",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = settings.edit();
		// Only the on/off flag is written here; the proxy fields are never saved by this class.
		ed.putBoolean("state", status);
		ed.commit();
	}

	// Wraps a value in single quotes so the root shell takes it as one literal argument
	private static String shellQuote(String value) {
		// The value a'b becomes 'a'\''b': the quote is closed, an escaped quote is added, then
		// quoting reopens.
		return "'" + value.replace("'", "'\\''") + "'";
	}
	
	private void spawnCmd(String cmd) {
		Process process = null;
		DataOutputStream os = null;
		BufferedReader input = null;
		try {
			// Each call opens its own su shell, writes the command and then exit, and waits for
			// the shell to end. Commands therefore run one after another, and those ending in &
			// keep running after their shell exits.
			process = Runtime.getRuntime().exec("su");
			os = new DataOutputStream(process.getOutputStream());
			input = new BufferedReader(new InputStreamReader(process.getInputStream()));

			os.writeBytes(cmd + "\n");
			os.flush();
			os.writeBytes("exit\n");
			os.flush();
			input.close();

			process.waitFor();

		} catch (final Exception e) {
			e.printStackTrace();

		} finally {
			try {
				if (input != null)
					input.close();
				if (process != null)
					process.destroy();
			} catch (final IOException e) {

			}
		}
	}
	
	private void startEngine() {
		// Policies are set to ACCEPT and the filter, nat and mangle OUTPUT chains are flushed
		// first, so rules from an earlier start are not stacked.
		spawnCmd(data_dir + "/iptables -P INPUT ACCEPT");
		spawnCmd(data_dir + "/iptables -P OUTPUT ACCEPT");
		spawnCmd(data_dir + "/iptables -P FORWARD ACCEPT");
		spawnCmd(data_dir + "/iptables -F");
		spawnCmd(data_dir + "/iptables -t nat -F");
		spawnCmd(data_dir + "/iptables -t mangle -F OUTPUT");
		// TCP (protocol 6) to any host other than ip is redirected to local port 1256, which is
		// also the port handed to u2nl below.
		spawnCmd(data_dir + "/iptables -t nat -A OUTPUT -p 6 -d ! " + shellQuote(ip)
				+ " -j REDIRECT --to-port 1256");
		// Credentials are passed only when user has at least two characters; a one-character name
		// is treated like an empty one.
		if (user.length() > 1) {
			spawnCmd(data_dir + "/u2nl " + shellQuote(ip) + " " + shellQuote(port)
					+ " 1256 -u " + shellQuote(user) +" -p "+ shellQuote(pass) + " >/dev/null 2>&1 &");
		} else {
			spawnCmd(data_dir + "/u2nl " + shellQuote(ip) + " " + shellQuote(port)
					+ " 1256 >/dev/null 2>&1 &");		
		}
		if (user.length() > 1) {
			spawnCmd(data_dir + "/dnsp -p 54321 -l 127.0.0.1 -h "
					+ shellQuote(ip) + " -r " + shellQuote(port) + " -u " + shellQuote(user) + " -x " + shellQuote(pass)
					+ " -s http://nslookup.example/nslookup.php >/dev/null 2>&1 &");			
		} else {
			spawnCmd(data_dir + "/dnsp -p 54321 -l 127.0.0.1 -h "
					+ shellQuote(ip) + " -r " + shellQuote(port)
					+ " -s http://nslookup.example/nslookup.php >/dev/null 2>&1 &");			
		}
		// The resolver in use is kept in the data dir first, so that stopEngine can restore it.
		spawnCmd("getprop net.dns1 > " + data_dir + "/dns1");
		spawnCmd("setprop net.dns1 127.0.0.1");
	}
	
	/**
	 * Runs the same six reset steps as startEngine without adding the redirect, then kills every
	 * process whose ps line contains proxymator/ and points DNS back at the resolver that
	 * startEngine kept. A failure here is only logged, so onReceive still flips the flag.
	 */
	private void stopEngine() {
		spawnCmd(data_dir + "/iptables -P INPUT ACCEPT");
		spawnCmd(data_dir + "/iptables -P OUTPUT ACCEPT");
		spawnCmd(data_dir + "/iptables -P FORWARD ACCEPT");
		spawnCmd(data_dir + "/iptables -F");
		spawnCmd(data_dir + "/iptables -t nat -F");
		spawnCmd(data_dir + "/iptables -t mangle -F OUTPUT");
		try {
			killProcess("proxymator/");
		} catch (Exception e) {
			e.printStackTrace();
		}
		spawnCmd("setprop net.dns1 \"$(cat " + data_dir + "/dns1)\"");
	}
	
	public boolean checkProcess(String search) throws Exception {
		String line;
		// Runs ps without su and returns true on the first line containing search.
		Process process = Runtime.getRuntime().exec("ps");
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				process.getInputStream()));
		while ((line = reader.readLine()) != null) {
			if (line.contains(search)) {
				reader.close();
				process.destroy();
				return true;
			}
		}
		reader.close();
		process.waitFor();
		return false;
	}
	
	public void killProcess (String search) throws Exception {
		String line;
		Process process = Runtime.getRuntime().exec("ps");
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				process.getInputStream()));
		while ((line = reader.readLine()) != null) {
			if (line.contains(search)) {
				// Splits on runs of spaces and takes the second column; for the line "root 1234 1
				// ..." this gives 1234, which is then killed in its own su shell.
				String target = line.split(" +", 15)[1];
				spawnCmd("kill " + target);
			}
		}
		reader.close();
		process.waitFor();
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		final int N = appWidgetIds.length;

		// The preferences are loaded once, so every widget id gets the icon for the same saved
		// state.
		getPrefs(context);

		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];

			// Register an onClickListener
			Intent intent = new Intent(context, ProxymatorWidgetProvider.class);

			intent.setAction(ACTION_WIDGET_TAP);

			PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
					0, intent, 0);

			views.setOnClickPendingIntent(R.id.icone, pendingIntent);
			if (status) {
				views.setImageViewResource(R.id.icone, R.drawable.on);
			} else {
				views.setImageViewResource(R.id.icone, R.drawable.off);
			}

			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}

	@Override
	public void onEnabled(Context context) {
		// Restart the proxy if it was on and is not running
		getPrefs(context);
		// Starts only when the saved state is on and no proxymator/ line appears in ps; if ps
		// fails, the proxy is treated as not running.
		if (status) {
			boolean running = false;
			try {
				running = checkProcess("proxymator/");
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (!running) {
				startEngine();
			}
		} else {
			return;
		}

	}

	@Override
	public void onDisabled(Context context) {

	}

	// Detect when the widget is tapped
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(ACTION_WIDGET_TAP)) {
			getPrefs(context);

			// ip and port both need at least two characters; otherwise the state is left
			// unchanged, a toast is shown and the settings activity is opened.
			if (ip.length() > 1 && port.length() > 1) {
				if (status) {
					stopEngine();
					status = false;
					views.setImageViewResource(R.id.icone, R.drawable.off);
					setPrefs(context);
				} else {
					startEngine();
					status = true;
					views.setImageViewResource(R.id.icone, R.drawable.on);
					setPrefs(context);
				}
			} else {
				views.setImageViewResource(R.id.icone, status ? R.drawable.on : R.drawable.off);
				Toast.makeText(context, R.string.wargs_empty, Toast.LENGTH_LONG).show();
				Intent launchIntent = new Intent();
				launchIntent.setClassName("com.velmerix.proxymator", "com.velmerix.proxymator.proxymator");
				// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a
				// broadcast receiver context.
				launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				context.startActivity(launchIntent);
			}

			// Pushes the views, with the tap intent set again as a full update replaces them, to
			// every instance of this provider, even when the state did not change.
			Intent tap = new Intent(context, ProxymatorWidgetProvider.class);
			tap.setAction(ACTION_WIDGET_TAP);
			views.setOnClickPendingIntent(R.id.icone, PendingIntent.getBroadcast(context, 0, tap, 0));
			ComponentName thisWidget = new ComponentName(context,
					ProxymatorWidgetProvider.class);
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			manager.updateAppWidget(thisWidget, views);
		}

		// Every intent is passed on, so the base class can still deliver update, enabled and
		// deleted broadcasts to the overrides above.
		super.onReceive(context, intent);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {

		final int N = appWidgetIds.length;

		for (int i = 0; i < N; i++) {
		}
	}

}
