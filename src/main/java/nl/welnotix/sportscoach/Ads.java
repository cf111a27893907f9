/*
 * Fetches a list of ads from a server and then downloads one ad image on request, reporting back
 * through an AdLoaderListener. load() POSTs the device language and app version, parses the XML
 * reply with a SAX handler and appends one AdData per ad element to the static adsData list. When
 * the task finishes it reports the list size through OnReady. loadImage(index) reads that list, so
 * it must only be called after OnReady has reported more than index entries. Both network steps
 * run in AsyncTask background threads and deliver results on the UI thread in onPostExecute.
 */
package nl.welnotix.sportscoach;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Ads {
	private static final String LOGTAG = "Ads";

	/**
	 * Only ERROR_IMAGELOADING reaches the listener, through OnError; the other codes are only
	 * stored in LoadAdsTask.error and logged.
	 */
	public static final int ERROR_NONE = 0;
	public static final int ERROR_NO_NETWORK = 17;
	public static final int ERROR_PARSING = 10;
	public static final int ERROR_IMAGELOADING = 18;

	private Logger logger;
	private Context parentContext;
	private AdLoaderListener adLoaderListener;

	String AD_SERVER_DIR = "http://adserver.example/ads/";
	/**
	 * Static, so it is shared by every Ads instance; the parser appends to it and loadImage reads
	 * it by index.
	 */
	public static ArrayList<AdData> adsData = new ArrayList<AdData>();

	public Ads(Context context, AdLoaderListener listener) {
		adLoaderListener = listener;
		logger = new Logger(false);
		parentContext = context;
	}
	
	public void load() {
		// The full script URL arrives in doInBackground as params[0].
		new LoadAdsTask().execute(AD_SERVER_DIR + "ads.php");
	}
	
	/**
	 * The index must be valid for adsData, otherwise get() throws IndexOutOfBoundsException.
	 */
	public void loadImage(int index) {
		logger.LogIt(LOGTAG, "Load ad image " + index);

		DisplayMetrics displaymetrics = new DisplayMetrics();
		((Activity)parentContext).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int ScreenWidth = displaymetrics.widthPixels;

		// Small screens get the normal image, larger ones the high resolution image
		String url = AD_SERVER_DIR;
		// Example: a 480-pixel-wide screen takes image, while a 720-pixel-wide one takes hrimage;
		// both are paths relative to AD_SERVER_DIR.
		if(ScreenWidth < 640) {
			url += adsData.get(index).image;
		} else {
			url += adsData.get(index).hrimage;
		}
		new DownloadImageTask().execute(url);
	}
	
	class LoadAdsTask extends AsyncTask<String, Void, Void> {
		boolean reallyLoaded;
		int error;
		int warning;
		String icon;

		@Override
		protected void onPreExecute() {
			reallyLoaded = false;
		}

		@Override
		protected Void doInBackground(String... params) {
			String script = params[0];
			
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(script);
			
			String lang = Locale.getDefault().getLanguage();
			
			// These defaults are sent if the package lookup fails.
			int versnum = 1;
			String versname = "1";
	        try {
	            PackageInfo pinfo = parentContext.getPackageManager().getPackageInfo(parentContext.getPackageName(), 0);
	            versnum = pinfo.versionCode;
	            versname = pinfo.versionName;
	        } catch (PackageManager.NameNotFoundException e) {
	            e.printStackTrace();
	        }

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);                        
			nameValuePairs.add(new BasicNameValuePair("language", lang));
			nameValuePairs.add(new BasicNameValuePair("versnum", ""+versnum));
			nameValuePairs.add(new BasicNameValuePair("versname", versname));
			try {                        
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                // Execute HTTP Post Request 
				try {
					ResponseHandler<String> responseHandler = new BasicResponseHandler();
					// BasicResponseHandler throws a ClientProtocolException subclass for HTTP
					// status 300 or above, so a server error is recorded as ERROR_NO_NETWORK.
					String response = httpclient.execute(httppost, responseHandler);

					try {
						Xml.parse(response, new MyXmlContentHandler());
					} catch (NumberFormatException e) {
						System.out.println("XML Parsing Exception = " + e);
						// The ERROR_NONE guard keeps the first error that was recorded.
						if(error == ERROR_NONE) error = ERROR_PARSING;
					} catch (SAXException e) {
						System.out.println("XML Parsing Exception = " + e);
						if(error == ERROR_NONE) error = ERROR_PARSING;
					}
				} catch (ClientProtocolException e) {
					System.out.println("Protocol Exception = " + e);
					if(error == ERROR_NONE) error = ERROR_NO_NETWORK;
				} catch (IOException e) {
					System.out.println("IO Exception = " + e);
					if(error == ERROR_NONE) error = ERROR_NO_NETWORK;
				}
			} catch (UnsupportedEncodingException e) {
				System.out.println("UnsupportedEncodingException = " + e);
			} catch (Exception e) {
				System.out.println("Exception = " + e);
			}
			// Every exception is caught above, so the connection manager is shut down on every
			// path.
			httpclient.getConnectionManager().shutdown();
			
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			logger.LogIt(LOGTAG, "onPostExecute: error=" + error + ", warning=" + warning);
			// The size is reported even after a parse error; ads completed before the failure stay
			// in the list.
			if(adLoaderListener != null) adLoaderListener.OnReady(adsData.size());
		}
		
		/**
		 * Collects each element's text in currentValue and stores it when the element ends; the
		 * end of an ad element turns the collected fields into an AdData.
		 */
		class MyXmlContentHandler extends DefaultHandler {
			String currentValue = null;
			String image;
			String hrimage;
			String market;
			String url;
			
			@Override
			public void startElement(String uri, String localName, String name,
					Attributes attributes) throws SAXException
			{
				currentValue = "";
				// Only market and url are reset per ad, so an ad without image or hrimage keeps
				// the previous ad's values.
				if (localName.equalsIgnoreCase("ad")) {
					market = null;
					url = null;
				}
			}

			@Override
			public void endElement(String uri, String localName, String name)
					throws SAXException, NumberFormatException
			{
				if(localName.equalsIgnoreCase("image")) {
					image = currentValue;
				} else if(localName.equalsIgnoreCase("hrimage")) {
					hrimage = currentValue;
				} else if(localName.equalsIgnoreCase("market")) {
					market = currentValue;
				} else if(localName.equalsIgnoreCase("url")) {
					url = currentValue;
				} else if (localName.equalsIgnoreCase("ad")) {
					AdData adData = new AdData();
					adData.image = image;
					adData.hrimage = hrimage;
					adData.market = market;
					adData.url = url;
					adsData.add(adData);
				} else if (localName.equalsIgnoreCase("ads")) {
					// End of document
				}
			}

			@Override
			public void characters(char[] ch, int start, int length)
				throws SAXException
			{   
				// SAX may deliver an element's text in several chunks, so they are appended;
				// startElement reset the buffer to empty.
				currentValue += new String(ch, start, length);
			}
		}
	}

	
	public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		/**
		 * Set only when an exception is thrown; if decodeStream returns null without throwing,
		 * OnImage receives null.
		 */
		boolean loadingError = false;
		
		@Override
		protected Bitmap doInBackground(String... urls) {
			String urldisplay = urls[0];
			Bitmap adImage = null;
			try {
				InputStream in = new URL(urldisplay).openStream();
				adImage = BitmapFactory.decodeStream(in);
				in.close();
			} catch (Exception e) {
				logger.LogIt(LOGTAG, "Ad download error " + e.getMessage());
				loadingError = true;
			}
			return adImage;
		}
		
		@Override
	    protected void onPostExecute(Bitmap result) {
			if(adLoaderListener != null) {
				if(loadingError) adLoaderListener.OnError(ERROR_IMAGELOADING);
				else adLoaderListener.OnImage(result);
			}
	    }
	}
	
	// The callback interfaces detailed below allows the Ads class to
	// communicate back to the Activity that instantiated it.
	interface AdLoaderListener {
		public void OnReady(int nrads);
		public void OnError(int errorcode);
		public void OnImage(Bitmap image);
	}
	
	/**
	 * image and hrimage are paths relative to the server directory; market and url are stored as
	 * the text received.
	 */
	public class AdData {
		public String image;
		public String hrimage;
		public String market;
		public String url;
	}
}
