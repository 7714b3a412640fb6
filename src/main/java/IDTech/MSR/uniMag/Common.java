/*
 * Static helpers shared by the library. They locate the log folder, preferring mounted external
 * storage, and convert between bytes and the upper-case hex text in which CommandManage keeps its
 * frames.
 */
package IDTech.MSR.uniMag;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Paths of the log folder, and the hex text that commands travel as.
 */
public class Common {

	public static boolean isStorageExist() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static String getSDRootFilePath() {
		File dir = new File(Environment.getExternalStorageDirectory(), "IDTech");
		// Creates the folder on each call when it is missing; the path is returned even if
		// creation fails.
		dir.mkdirs();
		return dir.getPath();
	}

	public static String getApplicationPath(Context ctx) {
		return ctx.getFilesDir().getPath();
	}

	/** The log folder: on the external storage when it is mounted, else the application's folder. */
	public static String getLogFilePath(Context ctx) {
		return isStorageExist() ? getSDRootFilePath() : getApplicationPath(ctx);
	}

	public static boolean isFileExist(String strFileName) {
		// False for null and for a path that names a folder.
		return strFileName != null && new File(strFileName).isFile();
	}

	/** Two upper-case hex digits a byte; null gives an empty text. */
	public static String getHexStringFromBytes(byte[] data) {
		StringBuilder sb = new StringBuilder();
		if (data != null) {
			for (byte b : data) {
				// Masking gives 0 to 255, so the byte 0xA0 becomes A0.
				sb.append(String.format("%02X", b & 0xFF));
			}
		}
		return sb.toString();
	}

	public static byte[] getBytesFromHexString(String strHex) {
		// Two digits make one byte. An odd trailing digit is dropped, so 0245 gives 02 45, and a
		// non-hex pair throws NumberFormatException.
		byte[] data = new byte[strHex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(strHex.substring(2 * i, 2 * i + 2), 16);
		}
		return data;
	}
}
