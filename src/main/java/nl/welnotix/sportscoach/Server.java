/*
 * Sends workout results, trace messages and feedback to an HTTP endpoint as form-encoded POSTs and
 * turns the XML reply into listener callbacks. Each public request method first checks
 * connectivity, then puts its string arguments in the shared stringPar fields and starts a new
 * serverTask. The task copies those fields on the calling thread, builds the form on a background
 * thread with common fields plus request-specific ones, posts it and parses the reply with a SAX
 * handler. The handler sets error and warning codes and merges news items into newsMessages, which
 * is guarded by locking on the list itself. Results reach the ServerListener from onPostExecute.
 */
package nl.welnotix.sportscoach;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Xml;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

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

@SuppressLint("DefaultLocale")
public class Server {

	// ==----Condition codes ----------------------------------------------------------------------
	
	private static final String LOGTAG = "Server";
	
	/**
	 * Error codes passed to ServerListener.onerror. The server's error element is parsed into the
	 * same field, so any integer the server sends can arrive, not only these constants.
	 */
	public static final int ERROR_NONE = 0;
	public static final int ERROR_NOSUCH_SERVER = 1;
	public static final int ERROR_NO_NETWORK = 17;
	public static final int ERROR_PARSING = 20;
	public static final int ERROR_MAINTENANCE = 100;
	public static final int ERROR_VERSION = 200;
	
	/**
	 * Warning codes reach onwarning. WARNING_VERSION is set only when the server's warning element
	 * carries that value.
	 */
	public static final int WARNING_NONE = 0;
	public static final int WARNING_VERSION = 200;

	// ==----Request codes ------------------------------------------------------------------------
	
	private static final int REQUEST_COMPLETED = 50;
	/**
	 * Request codes are sent as the "request" form field and returned to the listener. Results of
	 * REQUEST_TRACE are never reported, apart from onnews.
	 */
	private static final int REQUEST_TRACE = 60;
	private static final int REQUEST_FEEDBACK = 70;
	
	// ==----Other -------------------------------------------------------------------------------

	String APP_MAIL_SCRIPT = "http://server.example/server/server.php";
	
	/**
	 * Used for the connectivity service and for the package version lookup inside the task.
	 */
	private Context parentContext;
	private SharedPreferences prefs;
	/**
	 * Milliseconds of the last news reset. Starting at 0 makes the first request clear the list
	 * and send a news count of 0.
	 */
	private long lastTimeNewsWasSynced = 0;
	
	private ServerListener serverListener;

	public class NewsData {
		public int id;
		public String text;
	}
	/**
	 * News items kept one per id. The background parser writes to this list while holding the lock
	 * on the list, so any other reader must lock on it too.
	 */
	public ArrayList<NewsData> newsMessages;

	private Logger logger = new Logger(false);
	/**
	 * Hand-off from the public request methods to the next task's onPreExecute. The meaning
	 * depends on the request: for completed they hold time text, latitude and longitude; for trace
	 * they hold time and message; for feedback stringPar1 holds the message.
	 */
	private String stringPar1;
	private String stringPar2;
	private String stringPar3;
	
	public Server(Context context, ServerListener sListener) {
		parentContext = context;

		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		serverListener = sListener;
		newsMessages = new ArrayList<NewsData>();
	}

	/**
	 * Returns false with no callback when offline. Otherwise it formats the duration and
	 * coordinates and returns true once the task has started, before any reply arrives.
	 */
	public boolean completed(boolean withgps, long seconds, double latitude, double longitude) {
		boolean r = false;
		
		if(checkNetwork(REQUEST_COMPLETED, false)) {
			// For example, 3725 seconds gives hours 1, minutes 2 and seconds 5, which formats as
			// "1:02:05". 125 seconds gives no hours, so it formats as "2:05".
			long seconds_only = seconds % 60;
			long minutes = seconds / 60;
			long hours = minutes / 60;
			minutes = minutes % 60;
			
			if(hours > 0) {
				stringPar1 = String.format("%d:%02d:%02d", hours, minutes, seconds_only);
			} else {
				stringPar1 = String.format("%d:%02d", minutes, seconds_only);
			}
	        // The decimal separator is forced to '.' so the text does not depend on the device
	        // locale, and up to six fraction digits are kept. For example, 52.1234567 becomes
	        // "52.123457".
	        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
	        symbols.setDecimalSeparator('.');
	        DecimalFormat df = new DecimalFormat();
	        df.setDecimalFormatSymbols(symbols);
	        df.setMaximumFractionDigits(6);
			stringPar2 = df.format(latitude);
			stringPar3 = df.format(longitude);
			
			// The second parameter reaches doInBackground as params[1] and is sent as the withgps
			// field.
			new serverTask().execute(REQUEST_COMPLETED, (withgps ? 1 : 0));
			
			r = true;
		}
		
		return r;
	}
	
	/**
	 * Like completed, it returns false silently when offline, because alertOnError is false.
	 */
	public boolean trace(String time, String message) {
		boolean r = true;
		
		if(checkNetwork(REQUEST_TRACE, false)) {
			stringPar1 = time;
			stringPar2 = message;
			
			new serverTask().execute(REQUEST_TRACE);
		} else {
			r = false;
		}

		return r;
	}

	public boolean feedback(boolean worked, String message) {
		boolean r = true;
		
		// Only feedback asks checkNetwork to report ERROR_NO_NETWORK to the listener. It still
		// returns false afterwards.
		if(checkNetwork(REQUEST_FEEDBACK, true)) {
			stringPar1 = message;
			
			new serverTask().execute(REQUEST_FEEDBACK, (worked ? 1 : 0));
		} else {
			r = false;
		}

		return r;
	}

	/**
	 * onerror from checkNetwork runs on the caller's thread. All other calls come from
	 * onPostExecute. In this code onready always gets dataIndex 0 and a null dataString.
	 */
	interface ServerListener {
		void onready(int request, int dataIndex, String dataString);
		void onerror(int error, int request);
		void onwarning(int warning, int request);
		void onnews();
	}
	
	
	/**
	 * Treats a missing active network and a network that is not connected the same way. Both
	 * return false, and the listener is notified only when alertOnError is set and a listener
	 * exists.
	 */
	private boolean checkNetwork(int request, boolean alertOnError) {
    	boolean result = true;
        ConnectivityManager connMgr = (ConnectivityManager) parentContext.getSystemService(Context.CONNECTIVITY_SERVICE); 
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo(); 
        if (networkInfo == null || !networkInfo.isConnected()) {
    		if(serverListener != null && alertOnError) 
    			serverListener.onerror(ERROR_NO_NETWORK, request);
        	result = false;
        }
 
		return result;
	}

    /**
     * Each request uses a new instance, because an AsyncTask runs only once. params[0] is the
     * request code, and for completed and feedback params[1] is a 0/1 flag.
     */
    private class serverTask extends AsyncTask<Integer, Void, Void> {

		/**
		 * These are written in doInBackground and by the parser, then read in onPostExecute on the
		 * UI thread.
		 */
		int error;
		int request;
		int warning;
		int numNewsMessages;
		String par1, par2, par3;

        protected void onPreExecute() {
        	// Taken on the calling thread, before a next request sets the shared fields again.
        	par1 = stringPar1;
        	par2 = stringPar2;
        	par3 = stringPar3;
        }

		protected Void doInBackground(Integer ... params) {
			request = params[0];
			logger.LogIt(LOGTAG, "Communicate with server for request " + request);
			
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(APP_MAIL_SCRIPT);
			
			// The form holds the device language, the app version and a time-based authentication
			// string with its encrypted form. It also holds the stored UUID (0 if missing), the
			// username (null if missing), the known news count and the request code.
			String language = Locale.getDefault().getLanguage();
			
			// If the package lookup fails, version code 1 and name "1" are sent.
			int app_version_code = 1;
			String app_version_name = "1";
			try {
				PackageInfo pinfo = parentContext.getPackageManager().getPackageInfo(parentContext.getPackageName(), 0);
				app_version_code = pinfo.versionCode;
				app_version_name = pinfo.versionName;
			} catch (PackageManager.NameNotFoundException e1) {
				e1.printStackTrace();
			}
			
			Calendar cal = Calendar.getInstance();
			// Built from the local time of day. At 14:05:09 it is "sportscoach-14:05:09", and it
			// is sent both plain and through encodeBase64.
			String authentication = String.format("sportscoach-%d:%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
			String encodedBase64 = encodeBase64(authentication);
			
			long now = System.currentTimeMillis();
			synchronized (newsMessages) { // Read by the UI thread
				// If more than an hour has passed since the last reset, the news list is emptied
				// and 0 is sent. Otherwise the current item count is sent. That count is also the
				// baseline for the onnews check in onPostExecute.
				if(now - lastTimeNewsWasSynced > 3600000) { // 1 hour
					numNewsMessages = 0;
					newsMessages.clear();
					lastTimeNewsWasSynced = now;
				} else {
					numNewsMessages = newsMessages.size();
				}
			}
			
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(20);
			int UUID = prefs.getInt("UUID", 0);
			String username = prefs.getString("username", null);
			nameValuePairs.add(new BasicNameValuePair("language", language));
	        nameValuePairs.add(new BasicNameValuePair("versnum", String.valueOf(app_version_code)));
	        nameValuePairs.add(new BasicNameValuePair("versname", app_version_name));
	        nameValuePairs.add(new BasicNameValuePair("authstr", authentication));
	        nameValuePairs.add(new BasicNameValuePair("encoded", encodedBase64));
	        nameValuePairs.add(new BasicNameValuePair("UUID", String.valueOf(UUID)));
	        nameValuePairs.add(new BasicNameValuePair("username", username));
	        nameValuePairs.add(new BasicNameValuePair("news", String.valueOf(numNewsMessages)));
	        nameValuePairs.add(new BasicNameValuePair("request", String.valueOf(request)));

	        // Adds the request-specific fields from the values copied in onPreExecute. Any other
	        // request code sends only the common fields.
	        switch(request) {
	        	case REQUEST_COMPLETED:
	        		nameValuePairs.add(new BasicNameValuePair("withgps", "" + params[1]));
	        		nameValuePairs.add(new BasicNameValuePair("time", par1));
	        		nameValuePairs.add(new BasicNameValuePair("latitude", par2));
	        		nameValuePairs.add(new BasicNameValuePair("longitude", par3));
	        		break;
	        	case REQUEST_TRACE:
	        		nameValuePairs.add(new BasicNameValuePair("par1", par1));
	        		nameValuePairs.add(new BasicNameValuePair("par2", par2));
	        		break;
	        	case REQUEST_FEEDBACK:
	        		nameValuePairs.add(new BasicNameValuePair("positive", "" + params[1]));
	        		nameValuePairs.add(new BasicNameValuePair("text", par1));
	        		break;
	        }
	        
	        // Reset before the reply is parsed, so an error or warning element in the reply can
	        // overwrite them.
	        error = ERROR_NONE;
	        warning = WARNING_NONE;
	        
		    try {
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				try {
					// Create a response handler
					ResponseHandler<String> responseHandler = new BasicResponseHandler();
					String xmlResponse = httpClient.execute(httppost, responseHandler);
					logger.LogIt(LOGTAG, "XML response = " + xmlResponse);
					try {
						// The handler adds to and replaces items in newsMessages, so the whole
						// parse holds the list's lock.
						synchronized (newsMessages) {
							Xml.parse(xmlResponse, new MyXmlContentHandler());
						}
					} catch (NumberFormatException e) {
						System.out.println("XML Parsing Exception = " + e);
						e.printStackTrace();
						if(error == ERROR_NONE)
							error = ERROR_PARSING;
					} catch (SAXException e) {
						System.out.println("XML Parsing Exception = " + e);
						e.printStackTrace();
						if(error == ERROR_NONE)
							error = ERROR_PARSING;
					}
				} catch (ClientProtocolException e) {
					System.out.println("Protocol Exception = " + e);
					e.printStackTrace();
					if(error == ERROR_NONE)
						error = ERROR_NO_NETWORK;
				} catch (IOException e) {
					System.out.println("IO Exception = " + e);
					e.printStackTrace();
					if(error == ERROR_NONE)
						error = ERROR_NO_NETWORK;
				}
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			// Reached on every path that does not throw, so the client's connections are released
			// after each request.
			httpClient.getConnectionManager().shutdown();
			return null;
		}

		/**
		 * Runs on the UI thread. A warning is reported before onerror or onready. onnews fires
		 * when the list size differs from the count taken before the request: for example, 2 items
		 * before and 3 after. Replacing an item with an existing id leaves the size unchanged, so
		 * it does not fire.
		 */
		protected void onPostExecute(Void result) {
			logger.LogIt(LOGTAG, "onPostExecute: error=" + error + ", request=" + request + ", warning=" + warning);
			if(serverListener != null) {
				if(request != REQUEST_TRACE) {
					if(warning != WARNING_NONE) {
						logger.LogIt(LOGTAG, "onwarning: warning=" + warning);
						serverListener.onwarning(warning, request);
					}
					if(error != ERROR_NONE) {
						logger.LogIt(LOGTAG, "onerror: error=" + error);
						serverListener.onerror(error, request);
					} else {
						serverListener.onready(request, 0, null);
					}
				}
				if(numNewsMessages != newsMessages.size())
					serverListener.onnews();
			}
		}
		
		/**
		 * Collects the text of each element into currentValue and dispatches on the end tag by
		 * local name, ignoring case. The id and text values persist until a news end tag combines
		 * them: an existing item with the same id is replaced, otherwise the item is appended.
		 */
		class MyXmlContentHandler extends DefaultHandler {
			String currentValue = null;
			int id;
			String text;
			
		    @Override
		    public void startElement (String uri, String localName, String qName, Attributes attributes) throws SAXException {
		    	  // Cleared at every start tag. For an element with child elements, the value only
		    	  // holds text that follows the last child's start.
		    	  currentValue = "";
		    }
		    
		    @Override
		    public void endElement (String uri, String localName, String qName) throws SAXException, NumberFormatException {
		        if (localName.equalsIgnoreCase("trace")) {
		        	logger.LogIt(LOGTAG, "TRACE: " + currentValue);
		        } else if (localName.equalsIgnoreCase("error")) {
		        	error = Integer.parseInt(currentValue);
		        } else if (localName.equalsIgnoreCase("warning")) {
		        	warning = Integer.parseInt(currentValue);
		        	logger.LogIt(LOGTAG, "Received warning " + warning);
		        } else if (localName.equalsIgnoreCase("id")) {
		        	id = Integer.parseInt(currentValue);
		        } else if (localName.equalsIgnoreCase("text")) {
		        	text = currentValue;
		        } else if (localName.equalsIgnoreCase("news")) {
		        	NewsData newsData = new NewsData();
		        	newsData.id = id;
		        	newsData.text = text;
		        	int found = -1;
		        	// The whole list is scanned, so if ids repeat, found ends at the last match.
		        	for(int i = 0; i < newsMessages.size(); i++) {
		        		if(newsMessages.get(i).id == id)
		        			found = i;
		        	}
		        	if(found >= 0) {
		        		newsMessages.set(found, newsData);
		        	} else {
		        		newsMessages.add(newsData);
		        	}
		        } else if (localName.equalsIgnoreCase("server")) {
		        }
		    }
		    
		    @Override
		    public void characters(char[] ch, int start, int length) throws SAXException {
		        // SAX may deliver one element's text in several chunks, so the chunks are appended
		        // rather than assigned.
		        currentValue += new String(ch, start, length);
		    }
		 
		}
    }
    
    /**
     * Encrypts the string with a new MCrypt and passes the cipher bytes to Base64.encodeWebSafe.
     * On any failure it logs the error and returns the fixed initial value.
     */
    private String encodeBase64(String enc) {
    	String s = "ellol";
    	MCrypt mcrypt = new MCrypt();
    	try {
    		s = Base64.encodeWebSafe(mcrypt.encrypt(enc), true);
    	} catch (Exception e1) {
    		logger.LogIt(LOGTAG, "Crypt error");
    		e1.printStackTrace();
    	}

    	return s;
    }

    /**
     * AES in CBC mode without cipher padding, using a fixed key and IV taken from the strings'
     * default-charset bytes. AES needs a 16, 24 or 32 byte key and a 16 byte IV.
     */
    private class MCrypt {
    	private String SecretKey = "YOUR_AES_KEY_16B"; // 16 bytes, converted to bytes[]

    	private String iv = "YOUR_AES_IV_16B_";

    	private IvParameterSpec ivspec = new IvParameterSpec(iv.getBytes());

    	private SecretKeySpec keyspec = new SecretKeySpec(SecretKey.getBytes(), "AES");

    	private Cipher cipher;

    	/**
    	 * If getInstance fails, cipher stays null. The later init then throws, encrypt rethrows,
    	 * and encodeBase64 returns its fallback.
    	 */
    	public MCrypt(){
    		try {
    			cipher = Cipher.getInstance("AES/CBC/NoPadding");
    		} catch (NoSuchAlgorithmException e) {
    			logger.LogIt(LOGTAG, "Crypt no such algo");
    			e.printStackTrace();
    		} catch (NoSuchPaddingException e) {
    			logger.LogIt(LOGTAG, "Crypt no such padding");
    			e.printStackTrace();
    		}
    	}

    	/**
    	 * Rejects null or empty text. Init runs on every call, so the same text always gives the
    	 * same bytes: a 20-character input is padded to 32 characters and yields 32 bytes.
    	 */
    	public byte[] encrypt(String text) throws Exception {
    		if (text == null || text.length() == 0)
    			throw new Exception("Empty string");

    		byte[] encrypted = null;

    		try {
    			cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);

    			// NoPadding needs the input length to be a multiple of 16 bytes. padString aligns
    			// characters, so this holds only when each character encodes to one byte.
    			encrypted = cipher.doFinal(padString(text).getBytes());
    		} catch (Exception e) {
    			throw new Exception("[encrypt] " + e.getMessage());
    		}

    		return encrypted;
    	}

    	/**
    	 * Takes hex text, for example "0aff" becomes the bytes 0x0a and 0xff. The result still
    	 * ends with the space padding added before encryption.
    	 */
    	public byte[] decrypt(String code) throws Exception {
    		if (code == null || code.length() == 0)
    			throw new Exception("Empty string");

    		byte[] decrypted = null;

    		try {
    			cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);

    			decrypted = cipher.doFinal(hexToBytes(code));
    		} catch (Exception e) {
    			throw new Exception("[decrypt] " + e.getMessage());
    		}
    		return decrypted;
    	}

    	/**
    	 * Writes two lowercase hex digits per byte, adding a 0 below 16: the bytes 10 and -1
    	 * become "0aff". A null input returns null.
    	 */
    	public String bytesToHex(byte[] data) {
    		if (data == null) {
    			return null;
    		}

    		int len = data.length;
    		String str = "";
    		for (int i = 0; i < len; i++) {
    			if ((data[i] & 0xFF) < 16)
    				str = str + "0" + java.lang.Integer.toHexString(data[i] & 0xFF);
    			else
    				str = str + java.lang.Integer.toHexString(data[i] & 0xFF);
    		}
    		return str;
    	}

    	/**
    	 * Returns null below two characters and ignores a trailing odd character. A non-hex pair
    	 * throws NumberFormatException.
    	 */
    	public byte[] hexToBytes(String str) {
    		if (str == null) {
    			return null;
    		} else if (str.length() < 2) {
    			return null;
    		} else {
    			int len = str.length() / 2;
    			byte[] buffer = new byte[len];
    			for (int i = 0; i < len; i++) {
    				buffer[i] = (byte) Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16);
    			}
    			return buffer;
    		}
    	}

    	/**
    	 * Always appends 1 to 16 spaces, so text already a multiple of 16 still grows. For
    	 * example, 20 characters become 32, and 16 become 32.
    	 */
    	private String padString(String source) {
    		char paddingChar = ' ';
    		int size = 16;
    		int x = source.length() % size;
    		int padLength = size - x;

    		for (int i = 0; i < padLength; i++) {
    			source += paddingChar;
    		}

    		return source;
    	}
    }
    
}
