/*
 * Static helpers that report whether the device can reach the internet and whether the song server
 * answers. init must be called before any check, because isNetworkAvailable reads the context it
 * stores. check and svcheck first ask isNetworkAvailable and only then make a blocking HTTPS
 * request. Both are static synchronized, so they share the class lock and never run at the same
 * time.
 */
package ro.ixsalio.imnuricrestine;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

// Network detection class
public class NetDetect {
	private static Context context;

	// Initialize the context
	public static void init(Context c) {
		// The application context is kept rather than the caller's, so no activity is held by this
		// static field.
		context = c.getApplicationContext();
	}

	// Pings Google server
	public synchronized static boolean check() {
		if (isNetworkAvailable()) {
			HttpsURLConnection urlc = null;
			boolean boolHasInternet = false;
			try {
				URL url = new URL("https://clients3.google.com/generate_204");
				urlc = (HttpsURLConnection) url.openConnection();
				urlc.setRequestProperty("User-Agent", "Android");
				urlc.setRequestProperty("Connection", "close");
				urlc.setConnectTimeout(1000);
				urlc.connect();
				// Only a 204 with an empty body counts as internet. A redirect or a page served by
				// a captive portal gives false.
				if (urlc.getResponseCode() == 204 && urlc.getContentLength() == 0) {
					boolHasInternet = true;
				}
				urlc.disconnect();
				return boolHasInternet;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reached only after an exception. The connection is closed and the check reports no
			// internet.
			if (urlc != null) {
				urlc.disconnect();
			}
			return false;
		} else {
			return false;
		}
	}

	// Checks whether the song server answers with "OK"
	public synchronized static boolean svcheck() {
		if (isNetworkAvailable()) {
			List<String> contents = new ArrayList<>();
			try {
				URL url = new URL("https://songs.example:15678/icheck");
				URLConnection con = url.openConnection();
				con.setDoOutput(true);
				con.connect();
				// All lines are read; only the first decides the answer.
				try (BufferedReader rd = new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8))) {
					String line;
					while ((line = rd.readLine()) != null) {
						contents.add(line);
					}
				}
				// An empty reply gives false; otherwise the first line must be exactly "OK".
				return !contents.isEmpty() && contents.get(0).equals("OK");
			} catch (IOException e) {
				e.printStackTrace();
			}
			return false;
		} else {
			return false;
		}
	}

	// Check if the network is available, should work for older APIs
	public static boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		// From Android Q on, only the active network is considered. Having no active network
		// leaves the capabilities null, which gives false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
			if (networkCapabilities == null) {
				return false;
			} else {
				return networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
			}
		} else {
			// On older versions, any connected network counts, whether or not it is the active
			// one.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				//noinspection deprecation
				Network[] allNetworks = cm.getAllNetworks();
				//noinspection deprecation
				for (Network n : allNetworks) {
					//noinspection deprecation
					NetworkInfo netInfo = cm.getNetworkInfo(n);
					if (netInfo != null) {
						if (netInfo.isConnected()) {
							return true;
						}
					}
				}
			} else {
				//noinspection deprecation
				for (NetworkInfo netInfo : cm.getAllNetworkInfo()) {
					if (netInfo != null) {
						if (netInfo.isConnected()) {
							return true;
						}
					}
				}
			}
			// No network reported as connected, so false.
			return false;
		}
	}
}
