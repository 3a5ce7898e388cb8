/*
 * Lets a rooted device send its outgoing TCP traffic and DNS lookups through a proxy typed in on
 * screen. onCreate loads saved settings into static fields and fills the text views. It also
 * copies three bundled executables from assets into the app's data directory. The toggle button
 * then either starts tunneling (an iptables redirect plus two background helpers) or stops it
 * (flushing rules and killing those helpers), with every command run as root through spawnCmd. The
 * static ip/port/user/pass/status fields are the shared state, saved to SharedPreferences on
 * pause, destroy and save, and reloaded on resume.
 */
package com.velmerix.proxymator;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.smaato.SOMA.SOMABanner;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.List;

public class proxymator extends Activity {
	public static final String PREF_FILE_NAME = "px";
	/**
	 * Static, so these values outlive a single Activity instance within the same process; status
	 * records whether tunneling was last started.
	 */
	private static String ip = "";
	private static String port = "";
	private static String user = "";
	private static String pass = "";
	private static boolean status = false;

	private String data_dir;

	private TextView proxy_ip;
	private TextView proxy_port;
	private TextView proxy_user;
	private TextView proxy_pass;
	private TextView stdout;

	private Button btn;
	
	SOMABanner mBanner;


	/**
	 * Reads all four text views, then requires ip and port to be at least two characters each, so
	 * port "8" shows the toast while "80" passes; status picks the direction (false starts, true
	 * stops), and the label then names the next action.
	 */
	View.OnClickListener mClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			ip   = proxy_ip.getText().toString();
			port = proxy_port.getText().toString();
			user = proxy_user.getText().toString();
			pass = proxy_pass.getText().toString();

			if ((ip.length() > 1) && (port.length() > 1)){
				if (!status) {
					startTunneling();
					status = true;
					
					btn.setText("关闭");
				} else {
					stopTunneling();
					status = false;
					
					btn.setText("启动");
				}
				// Runs after either branch, so the saved state and the widgets both reflect the
				// new status.
				setPrefs();
				updateWidget();
			} else {
				Toast.makeText(getApplicationContext(), R.string.args_empty, Toast.LENGTH_LONG).show();
			}
		}
	};

	/**
	 * Copies the asset only when no file of that name exists yet, so an existing copy is never
	 * overwritten; data_dir must already be resolved, which onCreate does before calling this.
	 */
	private void copyApps(String appname) throws IOException {
		InputStream in;
		in = getAssets().open(appname);

		File file = new File(data_dir,appname);

		if (!file.exists()){
			file.createNewFile();

			OutputStream out = new FileOutputStream(file);

			byte buf[]=new byte[1024];
			int len;
			while((len=in.read(buf))>0) {
				out.write(buf,0,len);
			}

			out.flush();
			out.close();

			// The asset is run later as a program, so the copy is made executable through the root
			// shell.
			spawnCmd("chmod 744 "+data_dir+"/"+appname);
		}
		in.close();
	}

	/**
	 * Reads the same "proxymator.prefs" file that setPrefs writes; missing keys give empty strings
	 * and false.
	 */
	private void getPrefs() {
		SharedPreferences settings = getSharedPreferences("proxymator.prefs",MODE_PRIVATE);
		port   = settings.getString("proxy_port", "");
		ip     = settings.getString("proxy_ip", "");
		user   = settings.getString("proxy_user", "");
		pass   = settings.getString("proxy_pass", "");
		status = settings.getBoolean("state", false);
	}

	private void setPrefs() {
		SharedPreferences settings = getSharedPreferences("proxymator.prefs",MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString("proxy_port", port);
		editor.putString("proxy_ip",   ip);
		editor.putString("proxy_user", user);
		editor.putString("proxy_pass", pass);
		editor.putBoolean("state", status);
		editor.commit();
	}

	/**
	 * setCancelable(false) keeps the back key from closing the dialog, so only the button, which
	 * does nothing else, dismisses it.
	 */
	private void showInfo(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.about_proxymator)
		.setCancelable(false)
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	// wraps a value in single quotes so the root shell treats it as one literal argument
	private static String shellQuote(String value) {
		return "'" + value.replace("'", "'\\''") + "'";
	}

	/**
	 * Starts a fresh su shell for each command, writes the command and then "exit" so the shell
	 * ends, and blocks while collecting its standard output into the stdout view; any exception is
	 * shown as a toast, and the process is always destroyed afterwards.
	 */
	private void spawnCmd(String cmd){
		Process process = null;
		BufferedReader input = null;
		try {
			DataOutputStream os;

			process = Runtime.getRuntime().exec("su");
			os      = new DataOutputStream(process.getOutputStream());

			input = new BufferedReader(new InputStreamReader(process.getInputStream()));

			os.writeBytes(cmd+"\n");
			os.flush();
			os.writeBytes("exit\n");
			os.flush();

			String line ;

			while ((line = input.readLine()) != null ) {
				// Lines are appended without a separator, so multi-line output runs together.
				stdout.append(line);
			}

			input.close();
			process.waitFor();
		} catch (Exception e) {
			Toast.makeText(this, ""+e, Toast.LENGTH_LONG).show();
			e.printStackTrace();
		} finally {
			try {
				if (input != null) {
					input.close();
				}
				if (process != null) {
					process.destroy();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Resets every default policy to ACCEPT and flushes the filter and nat tables and mangle
	 * OUTPUT before adding the redirect, so repeated starts do not stack rules.
	 */
	private void startTunneling() {
		stdout.append("设置iptables规则 \n\n");
		spawnCmd(data_dir+"/iptables -P INPUT ACCEPT");
		spawnCmd(data_dir+"/iptables -P OUTPUT ACCEPT");
		spawnCmd(data_dir+"/iptables -P FORWARD ACCEPT");
		spawnCmd(data_dir+"/iptables -F");
		spawnCmd(data_dir+"/iptables -t nat -F");
		spawnCmd(data_dir+"/iptables -t mangle -F OUTPUT");
		// Redirects TCP (protocol 6) bound for any address other than the proxy to local port
		// 1256, where u2nl is told to listen; excluding the proxy address keeps u2nl's own link to
		// the proxy from being looped back into itself.
		spawnCmd(data_dir+"/iptables -t nat -A OUTPUT -p 6 -d ! "+shellQuote(ip)+" -j REDIRECT --to-port 1256");

		stdout.append("设置tcp通道 \n\n");
		// A user name of one character or less counts as no credentials, so "a" starts u2nl
		// without -u and -p.
		if(user.length()<=1){
			// The trailing & puts the helper in the background, letting the su shell exit and
			// spawnCmd return.
			spawnCmd(data_dir+"/u2nl "+shellQuote(ip)+" "+shellQuote(port)+" 1256 >/dev/null 2>&1 &");
		}else{
			spawnCmd(data_dir+"/u2nl "+shellQuote(ip)+" "+shellQuote(port)+" 1256 -u "+shellQuote(user)+" -p "+shellQuote(pass)+" >/dev/null 2>&1 &");
		}
		stdout.append("设置dns转发器 \n\n");
		if(user.length()<=1){
			spawnCmd(data_dir+"/dnsp -p 54321 -l 127.0.0.1 -h "+shellQuote(ip)+" -r "+shellQuote(port)+" -s http://nslookup.example/nslookup.php >/dev/null 2>&1 &");
		}else{
			spawnCmd(data_dir+"/dnsp -p 54321 -l 127.0.0.1 -h "+shellQuote(ip)+" -r "+shellQuote(port)+" -u "+shellQuote(user)+" -x "+shellQuote(pass)+" -s http://nslookup.example/nslookup.php >/dev/null 2>&1 &");
		}
		// Keeps the resolver in use in the data dir, for stopTunneling to restore, then points the
		// system resolver at the loopback address, where dnsp was started with -l 127.0.0.1.
		spawnCmd("getprop net.dns1 > "+data_dir+"/dns1");
		spawnCmd("setprop net.dns1 127.0.0.1");
	}

	/**
	 * Repeats the same policy reset and flushes as the start path, which also removes the redirect
	 * rule, kills the helpers and points DNS back at the resolver that the start path kept.
	 */
	private void stopTunneling() {
		stdout.append("清除iptables规则 \n\n");
		spawnCmd(data_dir+"/iptables -P INPUT ACCEPT");
		spawnCmd(data_dir+"/iptables -P OUTPUT ACCEPT");
		spawnCmd(data_dir+"/iptables -P FORWARD ACCEPT");
	
		spawnCmd(data_dir+"/iptables -F");
		spawnCmd(data_dir+"/iptables -t nat -F");
		spawnCmd(data_dir+"/iptables -t mangle -F OUTPUT");

		stdout.append("关闭tcp通道&dns转发器\n\n");
		try {
			// The helpers are launched by full path inside the data directory, so their ps lines
			// contain this substring.
			killProcess("proxymator/");
		} catch (Exception e) {
			e.printStackTrace();
		}
		spawnCmd("setprop net.dns1 \"$(cat "+data_dir+"/dns1)\"");
	}

	// refreshes the home screen widgets with the current state
	private void updateWidget() {
		AppWidgetManager manager = AppWidgetManager.getInstance(this);
		// These IDs are replaced in the loop below by those of any installed provider whose
		// package name ends in "proxymator"; the last match wins.
		int[] appWidgetIds = manager.getAppWidgetIds(new ComponentName("com.velmerix.proxymator","ProxymatorWidgetProvider"));
		List<AppWidgetProviderInfo> appWidgets = manager.getInstalledProviders();

		for (AppWidgetProviderInfo info : appWidgets) {
			if (info.provider.getPackageName().endsWith("proxymator")){
				appWidgetIds = manager.getAppWidgetIds(info.provider);
			}
		}

		AppWidgetProvider widget = new ProxymatorWidgetProvider();
		// Calls onUpdate directly on a new provider instance rather than through a broadcast.
		widget.onUpdate(this, manager, appWidgetIds);
	}

	/**
	 * Runs ps without root, splits each matching line on runs of spaces and takes the second
	 * column as the PID, so "root 1234 1 ..." gives "1234", which is then killed as root.
	 */
	public void killProcess(String name) throws Exception {
		Process process = Runtime.getRuntime().exec("ps");
		BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String line;
		while ((line = br.readLine()) != null) {
			if (line.contains(name)){
				String[] fields = line.split(" +",15);
				String pid = fields[1];
				stdout.append("PID: "+pid+"\n");//弹出关闭的进程PID
				spawnCmd("kill "+pid);
			}

		}
		br.close();
		process.waitFor();
	}

	@Override
		protected void onDestroy() {
			setPrefs();
			super.onDestroy();
		}

	@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Loads the saved values before the views are filled from them further down.
			getPrefs();
			setContentView(R.layout.main);
			
			com.smaato.SOMA.SOMABanner.setPubID("PUB_ID_PLACEHOLDER");
			com.smaato.SOMA.SOMABanner.setAdID("AD_ID_PLACEHOLDER");
			mBanner = (SOMABanner)findViewById(R.id.BannerView);
			mBanner.nextAd(30);
			
			proxy_ip   = (TextView) findViewById(R.id.txtIP);
			proxy_port = (TextView) findViewById(R.id.txtPort);
			proxy_user = (TextView) findViewById(R.id.txtUser);
			proxy_pass = (TextView) findViewById(R.id.txtPass);

			btn = (Button) findViewById(R.id.toggleButton);
			btn.setOnClickListener(mClickListener);



			// Restores the label from the saved status, matching what the click listener sets.
			if (status){
				btn.setText("关闭" );
			} else{
				btn.setText("启动");
			}
			
			stdout = (TextView) findViewById(R.id.stdout);
			stdout.setMovementMethod(ScrollingMovementMethod.getInstance());
			stdout.setClickable(false);
			stdout.setLongClickable(false);
			
			String prefix = "";
			
			prefix += "<b>ProxyMator v2.6 修复热点重启 By Kestrel <br>";
			prefix += " 本版配合终极防跳可免DNS <br>";
			prefix += " 启动ProxyMator↔启动Samp1.8→启动终极防跳 <br>";
			prefix += " 启动终极防跳之后关网重开以防QQ等连接未断开<br>";
			
			stdout.setText(Html.fromHtml(prefix));

			proxy_ip.setText(ip);
			proxy_port.setText(port);
			proxy_user.setText(user);
			proxy_pass.setText(pass);

			// data_dir has to be set before copyApps below and before any start or stop command
			// builds a path from it.
			try {
				PackageManager m = getPackageManager();
				ApplicationInfo p = m.getApplicationInfo(getPackageName(), 0);
				data_dir = p.dataDir;
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}

			try {
				copyApps("iptables");
				copyApps("dnsp");
				copyApps("u2nl");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			// Item IDs 0, 1 and 2 are the cases handled in onOptionsItemSelected.
			menu.add(Menu.NONE, 0, 1, R.string.save);
			menu.add(Menu.NONE, 1, 2, R.string.info);
			menu.add(Menu.NONE, 2, 3, R.string.exit);
			return true;
		}
	@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			switch (item.getItemId()) {
				case 0:
					// Saves the typed values without starting or stopping anything.
					ip   = proxy_ip.getText().toString();
					port = proxy_port.getText().toString();
					user = proxy_user.getText().toString();
					pass = proxy_pass.getText().toString();
					setPrefs();
					break;
				case 1:
					showInfo();
					break;
				case 2:
					finish();
					break;
			}
			return false;
		}
	@Override
		public void onPause(){
			// Saves the static fields as they stand; text typed into the views reaches them only
			// through the toggle or the save item.
			setPrefs();
			super.onPause();
		}

	@Override
		public void onResume(){
			// Reloads only the static fields; the text views and button label keep what onCreate
			// set.
			getPrefs();
			super.onResume();
		}

}
