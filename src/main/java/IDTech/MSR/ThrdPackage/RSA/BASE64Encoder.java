/*
 * Encodes bytes as one line of padded Base64, using the basic encoder, with no line breaks.
 */
package IDTech.MSR.ThrdPackage.RSA;

import java.util.Base64;

/**
 * Base64 text of a byte array, handed on to java.util.Base64.
 */
public class BASE64Encoder {

	public String encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}
}
