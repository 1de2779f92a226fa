/*
 * Builds a query-string value from text by hand, keeping no state between calls.
 */
import java.io.UnsupportedEncodingException;

public class UrlEncoder {

	private static final String HEX = "0123456789ABCDEF";

	// percent-encodes the text's UTF-8 bytes for a query, all but letters, digits and -_.~
	public static String encode(String text) {
		byte[] bytes;
		try {
			bytes = text.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			bytes = text.getBytes();
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			// Masking turns signed bytes into 0..255 so HEX gets valid indexes: byte -48 becomes
			// 208, written %D0.
			int b = bytes[i] & 0xFF;
			if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z')
					|| (b >= '0' && b <= '9') || "-_.~".indexOf(b) >= 0) {
				sb.append((char) b);
			} else {
				sb.append('%').append(HEX.charAt(b >> 4)).append(HEX.charAt(b & 15));
			}
		}
		return sb.toString();
	}
}
