package nl.welnotix.sportscoach;

/**
 * Base64 for the old version 2 track strings and the server's authentication field, handed on to
 * android.util.Base64.
 */
public class Base64 {

	/**
	 * Decodes standard Base64; text that is not valid Base64 throws Base64DecoderException.
	 */
	public static byte[] decode(String source) throws Base64DecoderException {
		try {
			return android.util.Base64.decode(source, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new Base64DecoderException(e.getMessage());
		}
	}

	/**
	 * Encodes with the URL and file name safe alphabet on one line, with or without '=' padding.
	 */
	public static String encodeWebSafe(byte[] source, boolean doPadding) {
		int flags = android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP;
		if (!doPadding) {
			flags |= android.util.Base64.NO_PADDING;
		}
		return android.util.Base64.encodeToString(source, flags);
	}
}
