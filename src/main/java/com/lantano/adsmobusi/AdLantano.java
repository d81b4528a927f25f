/*
 * Requests an ad for the host app and reports the outcome to an AdLantanoDelegate. request()
 * starts three jobs at once: an AsyncTask that classifies the network and registers carrier data,
 * a thread that classifies the network again, and a thread that fetches the advertising ID. The ID
 * thread then posts back to the main looper to read device identifiers and run BackProcess.
 * BackProcess parses the ad server's response into AdInfo and, on the main thread, hands it to
 * AdView via cargaBanner. The BannerNotification callbacks that AdView triggers forward results to
 * the delegate and issue new requests after clicks or closes.
 */
package com.lantano.adsmobusi;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

public class AdLantano extends ContextWrapper implements BannerNotification {

	public int posY;
	/**
	 * Written by the connection thread in request() and by MandaDatos, then read by getAd, so the
	 * ad request carries whichever value was written last.
	 */
	private String conexion = "conection";
	private String carrier;
	private String bundlepackage;
	private String androidid = "";
	private String imei;
	private String mac;
	private String ip;

	private String ua;
	/**
	 * getAd sets this to 0 before choosing the request URL; didUserClickAd and didUserCloseAd read
	 * and reset it.
	 */
	public int AdFormat;
	SharedPreferences prefs;

	AdView banner;
	private BackProcess parser;
	private String conection = "";
	/**
	 * Replaced by getAd's result, which may be null; cargaBanner checks for null before building
	 * the banner.
	 */
	private AdInfo ad = new AdInfo();
	private Context contexto;
	public String appID;

	/**
	 * Must be set before request() runs, since failure paths call it without a null check.
	 */
	public AdLantanoDelegate delegate;

	public AdLantano(Context base) {
		super(base);
		contexto = base;

	}

	public AdLantano(Context base, String pubApp, int position) {
		super(base);
		contexto = base;
		appID = pubApp;
		posY = position;

	}

/**
 * Este metodo se encarga de obtener informacion y enviarla para solicitar el 
 * anuncio del servidor de anuncios
 * 
 * @throws PackageManager.NameNotFoundException
 */
	public void request() throws PackageManager.NameNotFoundException {

		bundlepackage = getApplicationContext().getPackageName();
		MandaDatos tarea = new MandaDatos();
		tarea.execute();

		// The WebView is created only to read the default user agent; spaces become %20, e.g.
		// "Mozilla/5.0 (Linux" becomes "Mozilla/5.0%20(Linux".
		WebView wb = new WebView(contexto);
		ua = wb.getSettings().getUserAgentString();
		ua = ua.replaceAll(" ", "%20");

		Thread threadConection = new Thread(new Runnable() {
			public void run() {

				ConnectivityManager comprobador_red = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				boolean hay3g = false;

				// Index 0 feeds hay3g and index 1 feeds hayWifi; exactly one connected gives
				// "wifi" or "3g", and both or neither gives "no conection".
				if (comprobador_red.getNetworkInfo(0) != null) {
					hay3g = comprobador_red.getNetworkInfo(0)
							.isConnectedOrConnecting();

				}

				boolean hayWifi = comprobador_red.getNetworkInfo(1) != null
						&& comprobador_red.getNetworkInfo(1)
						.isConnectedOrConnecting();

				if (!hay3g && hayWifi) {
					conection = "wifi";

				} else if (hay3g && !hayWifi) {

					conection = "3g";

				} else {

					conection = "no conection";

				}

				conexion = conection;

			}

		});

		threadConection.start();

		Thread threadID = new Thread(new Runnable() {
			public void run() {
				AdIdent.AdInf adinf;
				try {
					adinf = AdIdent.getAdvertisingIdInfo(contexto);
					androidid = adinf.getId();
					// Posts to the main looper so obtenerDatosTelefono and BackProcess.execute run
					// on the main thread only after androidid is set, because getAd sends
					// androidid, imei and mac.
					Handler mHandler = new Handler(contexto.getMainLooper());
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							obtenerDatosTelefono();
							parser = new BackProcess("adserver");
							parser.execute();
						}
					});
				} catch (final Exception e) {
					// If the ID lookup throws, BackProcess is never started and only the delegate
					// hears of the failure.
					delegate.didFailToReceiveAd();
					e.printStackTrace();
				}

			}

		});

		threadID.start();

	}




	/**
	 * 
	 * Esta clase envia datos 
	 *
	 */
	private class MandaDatos extends AsyncTask<Void, Void, Void> {

		protected Void doInBackground(final Void... Void) {

			ConnectivityManager comprobador_red = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			boolean hay3g = false;

			if (comprobador_red.getNetworkInfo(0) != null) {
				hay3g = comprobador_red.getNetworkInfo(0)
						.isConnectedOrConnecting();

			}

			boolean hayWifi = comprobador_red.getNetworkInfo(1) != null
					&& comprobador_red.getNetworkInfo(1)
					.isConnectedOrConnecting();

			if (!hay3g && hayWifi) {
				conexion = "wifi";

			} else if (hay3g && !hayWifi) {

				conexion = "3g";

			} else {

				conexion = "no conection";

			}

			// Spaces in the operator name become underscores, e.g. "My Carrier" becomes
			// "My_Carrier".
			TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			carrier = tManager.getNetworkOperatorName();
			carrier = carrier.replaceAll(" ", "_");
			int tipo = tManager.getNetworkType();

			// These network-type values override the result above even when it was "wifi"; e.g.
			// wifi plus type 15 yields "4g", and the registration request below is then sent.
			if (tipo == 8) {
				conexion = "3g";
			} else if (tipo == 15) {
				conexion = "4g";
			} else if (tipo == 1) {
				conexion = "gprs";
			} else if (tipo == 2) {
				conexion = "edge2g";
			}

			if (!conexion.equals("wifi")) {

				try {

					URL url = new URL(
							"http://rtb.adnetwork.example/sdk/registroIP.php?carrier="
									+ carrier + "&conexion=" + conexion
									+ "&bundle=" + bundlepackage);
					HttpURLConnection connection = (HttpURLConnection) url
							.openConnection();
					connection.setConnectTimeout(8000);
					connection.setReadTimeout(8000);
					
					// The response body is read fully and then discarded; any connection or read
					// failure is only logged.
					BufferedReader in = new BufferedReader(new InputStreamReader(
							connection.getInputStream()));
					String line;
					StringBuilder text = new StringBuilder();

					while ((line = in.readLine()) != null) {
						text.append(line);
					}

				} catch (final Exception e) {
					Log.e("ERROR", "error al conectar");

				}

			}

			return null;
		}

		@Override
		public void onPostExecute(final Void result) {

		}

	}

/**
 * Elige una red de anuncios y obtiene datos de esa red para crear un banner 
 * e insertarlo en la actividad
 *
 */
	private class BackProcess extends AsyncTask<Void, Void, Void> {

		/**
		 * Set when getAd throws, so onPostExecute skips cargaBanner and the delegate is not told
		 * twice.
		 */
		private boolean fallo = false;

		public BackProcess(String strUrl) {

		}

		@Override
		protected Void doInBackground(Void... Void) {

		
				try {
					// A null result from getAd is not treated as a failure here; cargaBanner
					// reports it to the delegate instead.
					ad = getAd();
				} catch (final Exception e) {

					fallo = true;
					delegate.didFailToReceiveAd();
					e.printStackTrace();
				}

			
			return null;
		}

		@Override
		public void onPostExecute(Void result) {

			if (!fallo) {
				cargaBanner();
			}

		}

/**
 * 
 * @return un aviso
 */
		private AdInfo getAd() {
			System.out.println("Request Ad Adserver");
			int lgid;
			// Random value from 0 to 99999 appended to each request URL as lgid.
			lgid = new Random().nextInt(100000);

			TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			String carrier = manager.getNetworkOperatorName();

			int width = getResources().getDisplayMetrics().widthPixels;
			int height = getResources().getDisplayMetrics().heightPixels;
			int build = Build.VERSION.SDK_INT;

			String ancho = width + "x" + height;

			// Device data in a fixed order for RssParserSax: connection, carrier, an empty third
			// entry, MAC, advertising ID, IMEI, IP, user agent, SDK level and screen size such as
			// "1080x1920".
			String Datos[] = { conexion, carrier, "", mac, androidid, imei, ip,
					ua, String.valueOf(build), ancho };
			AdInfo ad2 = null;
			// The field is overwritten here, so after each fetch any callback comparing
			// this.AdFormat sees 0.
			AdFormat=0;
			switch (AdFormat) {
			case 0: {
				RssParserSax rssParserSax = new RssParserSax(
						"http://code.adserver.example/index.php?idpagina=" + appID
								+ "&idcodigo=1&sdk=1&" + "lgid=" + lgid, Datos);

				ad2 = rssParserSax.parse();

				break;
			}

			case 1: {
				RssParserSax rssParserSax = new RssParserSax(
						"http://ad.adnetwork.example/index.php?iw_code="
								+ appID + "&sdk=1&" + "fint=1&" + "lgid=" + lgid,
						Datos);

				ad2 = rssParserSax.parse();

				break;
			}
			case 2: {
				RssParserSax rssParserSax = new RssParserSax(
						"http://ad.adnetwork.example/index.php?iw_code="
								+ appID + "&sdk=1&" + "fexp=1&" + "lgid=" + lgid,
						Datos);

				ad2 = rssParserSax.parse();

				break;
			}
			case 3: {
				RssParserSax rssParserSax = new RssParserSax(
						"http://ad.adnetwork.example/index.php?iw_code="
								+ appID + "&sdk=1&" + "fcod=1&" + "lgid=" + lgid,
						Datos);

				ad2 = rssParserSax.parse();

				break;
			}

			default:
				break;

			}

			return ad2;

		}

	}

	
/**
 * 
 * crea el banner con la informacion del servidor y ponlo sobre la actividad
 */
	public void cargaBanner() {

		if (ad != null) {
			banner = new AdView(contexto, ad, posY);

			banner.setBannerNotificationListener(this);

		} else {

			delegate.didFailToReceiveAd();

		}

	}

/**
 * Carga ID de telefono
 */
	private void obtenerDatosTelefono() {

		imei = getIMEI();
		mac = getMAC();
		// An empty advertising ID is sent as "error" so the parameter is never blank; ip is always
		// sent empty.
		if (androidid.length() <= 0) {
			androidid = "error";

		}

		ip = "";
	}

/**
 * Obtiene MAC
 * @return MAC
 */
	private String getMAC() {
		String info = "";
		try {
			WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			WifiInfo wInfo = manager.getConnectionInfo();
			// Any exception, such as a missing permission, or a null address yields an empty
			// string.
			info = wInfo.getMacAddress();
			if (info == null) {
				info = "";

			}
		} catch (final Exception e) {
		}
		return info;

	}

/**
 * Obtiene ID de dispositivo IMEI
 * @return IMEI
 */
	private String getIMEI() {
		String info = "";
		try {
			TelephonyManager manager = (TelephonyManager) contexto
					.getSystemService(Context.TELEPHONY_SERVICE);
			// A null ID or any exception from the telephony service leaves the result as an empty
			// string.
			String imei = manager.getDeviceId();
			info = imei;
			if (info == null) {
				info = "";

			}
		} catch (final Exception e) {
		}
		return info;
	}

	@Override
	public void didReceivedAd(final View view) {

		// Forwards the ready banner view from AdView to the delegate.
		delegate.didReceiveAd(view);

	}

	@Override
	public void didReceivefail() {

	}

	@Override
	public void didOutIntersticial() {
		

	}

	@Override
	public void didUserClickAd(final int AdFormat) {
		// A click on format 1 resets the stored format and starts a full new request; other
		// formats are ignored.
		if (AdFormat == 1) {
			this.AdFormat = 0;
			try {

				request();
			} catch (final PackageManager.NameNotFoundException e) {
				delegate.didFailToReceiveAd();
				e.printStackTrace();
			}
		}

	}

	@Override
	public void didUserCloseAd(final int AdFormat) {

		delegate.didCloseAd();

		// Closing format 0 fetches a replacement ad; format 1 triggers a new request only while
		// the stored format is 2.
		if (AdFormat == 0) {
			try {
				request();
			} catch (final PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		} else if (AdFormat == 1 && this.AdFormat == 2) {
			this.AdFormat = 0;
			try {
				request();
			} catch (final PackageManager.NameNotFoundException e) {
				delegate.didFailToReceiveAd();
				e.printStackTrace();
			}
		}

	}

	

}
