/*
 * Each WriteLog call sends the line to the console when verbose logging is on. When saving is on,
 * it also appends the line, with a millisecond time stamp, to the log file named for the current
 * day, so a new file starts each day. debug goes only to the console and never to the file.
 */
package IDTech.MSR.uniMag;

import android.content.Context;
import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The library's log: lines go into a Log_ text file in the log folder while saving is on, and to
 * the console while verbose logging is on.
 */
public class LogHelper {

	private static final String TAG = "uniMagSDK";

	private boolean bVerbose;
	private boolean bSaveLog;
	private Context mContext;

	public LogHelper(boolean verbose, boolean saveLog, Context ctx) {
		bVerbose = verbose;
		bSaveLog = saveLog;
		mContext = ctx;
	}

	public void setVerboseLogging(boolean verbose) {
		bVerbose = verbose;
	}

	public void setEnableSaveLog(boolean saveLog) {
		bSaveLog = saveLog;
	}

	/**
	 * Synchronized so that lines from several threads do not interleave in the file; the file is
	 * opened and closed for every line.
	 */
	public synchronized void WriteLog(String strLog) {
		if (bVerbose) {
			Log.i(TAG, strLog);
		}
		if (!bSaveLog) {
			return;
		}
		Date now = new Date();
		// Locale.US keeps the digits of file names and time stamps the same whatever the device's
		// language.
		String strFileName = Common.getLogFilePath(mContext) + "/Log_"
				+ new SimpleDateFormat("yyyyMMdd", Locale.US).format(now) + ".txt";
		try (FileWriter writer = new FileWriter(strFileName, true)) {
			writer.write(new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(now) + " " + strLog + "\n");
		} catch (IOException e) {
			// A write failure is only printed, so logging never throws to the caller.
			e.printStackTrace();
		}
	}

	public void debug(String tag, String message) {
		if (bVerbose) {
			Log.d(tag, message);
		}
	}
}
