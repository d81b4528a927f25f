/*
 * Fetches ad XML over HTTP, sending device details from the data array as request headers. It
 * escapes ampersands, then parses the text with RssHandler into one AdInfo. parse returns null
 * when the connection fails or when parsing throws, since those exceptions are caught and dropped.
 */
package com.lantano.adsmobusi;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class RssParserSax {
	
	private URL url;
	
	private String[] Datos;
	
	/**
	 * A malformed URL fails here as a RuntimeException wrapping the MalformedURLException.
	 */
	public RssParserSax(String url, String[] data) {
		
		try {
			Datos = data;
			this.url = new URL(url);
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}
	
	public AdInfo parse() {
		InputStream is = getInputStream();
		if(is!= null){

			// Decodes with the platform default charset, then re-encodes as UTF-8 before parsing.
			BufferedReader r = new BufferedReader(new InputStreamReader(is));

			StringBuilder total = new StringBuilder();

			String line;

			try {
				// Lines are joined without their line breaks; a read error keeps what was read so
				// far.
				while ((line = r.readLine()) != null) {

					total.append(line);

				}
			} catch (IOException e) {

				e.printStackTrace();

			}
			
			// Each ampersand becomes &amp; so that bare ampersands in the response parse as XML.
			String src = total.toString().replace("&", "&amp;"); // escapando el ampersand

			try {

				is = new ByteArrayInputStream(src.getBytes("UTF-8"));
				

			} catch (UnsupportedEncodingException e) {

				e.printStackTrace();

			}

			if(is != null) {
				SAXParserFactory factory = SAXParserFactory.newInstance();
				// no resolver entidades externas
				try {
					// Turns off external entity resolution; a factory lacking these features
					// throws, and that is ignored.
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (Exception e) {
				}
				SAXParser parser;
				AdInfo ads = null;
				try {
					parser = factory.newSAXParser();
					RssHandler handler = new RssHandler();
					parser.parse(is, handler);
					is.close();
					ads = handler.getAds();
				} catch (Exception e) {
				}
				return ads;
			}
		}

		return null;
	}
	
	/**
	 * Uses 8-second connect and read timeouts. Datos needs at least ten entries because indexes up
	 * to 9 are read. Any IOException leaves the result null.
	 */
	private InputStream getInputStream() {
		InputStream is = null;
		try {
			HttpURLConnection con = (HttpURLConnection) url
					.openConnection();
		        con.setConnectTimeout(8000);
	        con.setReadTimeout(8000);
	        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	        con.setRequestProperty("CODE", "YOUR_APP_CODE");
	        con.setRequestProperty("CONEXION", Datos[0]);
	        con.setRequestProperty("CARRIER",  Datos[1]);
	        con.setRequestProperty("IDFA","");
	        con.setRequestProperty("MAC", Datos[3]);
	        con.setRequestProperty("ANDROIDID", Datos[4]);
		    con.setRequestProperty("IMEI", Datos[5]);
		    con.setRequestProperty("IP", Datos[6]);
		    con.setRequestProperty("AGENT", Datos[7]);
		    con.setRequestProperty("SO", ""+Datos[8]);
			con.setRequestProperty("RESOLUCION", Datos[9]);
			is = con.getInputStream();
			
		} catch (IOException e) {
		}
		return is;
	}
}
