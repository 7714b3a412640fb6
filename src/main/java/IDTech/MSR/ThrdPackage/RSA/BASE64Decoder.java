/*
 * Decodes Base64 text with the MIME decoder of java.util.Base64, which skips line breaks and other
 * characters outside the alphabet.
 */
package IDTech.MSR.ThrdPackage.RSA;

import java.io.IOException;
import java.util.Base64;

/**
 * Bytes of a Base64 text, handed on to java.util.Base64.
 */
public class BASE64Decoder {

	public byte[] decodeBuffer(String strSource) throws IOException {
		try {
			return Base64.getMimeDecoder().decode(strSource);
		} catch (IllegalArgumentException e) {
			// Malformed input surfaces as an IOException that wraps the IllegalArgumentException.
			throw new IOException(e);
		}
	}
}
