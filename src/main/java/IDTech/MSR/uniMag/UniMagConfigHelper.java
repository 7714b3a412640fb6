/*
 * Finds the configuration entry for this phone's manufacturer and model and turns it into a
 * StructConfigParameters, which getConfigParams hands out. Loading tries the local file first and
 * can fall back to downloading the file over HTTP and reading it again. Failures reach the app
 * through onReceiveMsgFailureInfo with code 1 for a missing file, 2 for a missing entry and 3 for
 * a failed download.
 */
package IDTech.MSR.uniMag;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.XMLManager.UniMagConfigXMLManager;

import android.content.Context;
import android.os.Build;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads this phone's entry of the configuration file into the parameters, and fetches the file
 * from the configuration server, whose address is the system property unimag.config.url.
 */
public class UniMagConfigHelper {

	public static final String CONFIG_URL_PROPERTY = "unimag.config.url";
	public static final String DEFAULT_CONFIG_URL = "http://localhost:8000/IDT_uniMagCfg.xml";

	private UniMagReaderMsg _cbMagReaderMsg;
	private String _strPathFileName = null;
	private StructConfigParameters _myConfigParams = null;
	private int SDKMajorVersion;
	private int SDKMinorVersion;

	public UniMagConfigHelper(UniMagReaderMsg _callback, Context ctx) {
		_cbMagReaderMsg = _callback;
	}

	public void setSDKMajorVersionInfo(int major) {
		SDKMajorVersion = major;
	}

	public void setSDKMinorVersionInfo(int minor) {
		SDKMinorVersion = minor;
	}

	public void setPathFileName(String strPathFileName) {
		_strPathFileName = strPathFileName;
	}

	public String getManufacture() {
		return Build.MANUFACTURER;
	}

	public String getModel() {
		return Build.MODEL;
	}

	public StructConfigParameters getConfigParams() {
		return _myConfigParams;
	}

	/**
	 * Fetches the configuration file over HTTP and writes it to the given path.
	 */
	public boolean downloadXMLFile(String strFileNameWithPath) {
		// The system property, when set, overrides the built-in default.
		String strUrl = System.getProperty(CONFIG_URL_PROPERTY, DEFAULT_CONFIG_URL);
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(strUrl).openConnection();
			// The connect and the read each time out after 5 s, so a dead server fails the load
			// instead of hanging it.
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			// The version from the two setters goes into the User-Agent; both numbers are 0 when
			// never set.
			conn.setRequestProperty("User-Agent", "uniMagSDK/" + SDKMajorVersion + "." + SDKMinorVersion);
			// Any status other than 200 is thrown, so it is reported like a network error, with
			// code 3.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new java.io.IOException("HTTP " + conn.getResponseCode());
			}
			// The target file is opened only after a 200 answer, and is then overwritten.
			try (InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(strFileNameWithPath)) {
				byte[] buffer = new byte[4096];
				// read returns -1 at the end of the stream, which ends the copy.
				for (int n; (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
				}
			}
			return true;
		} catch (Exception ex) {
			_cbMagReaderMsg.onReceiveMsgFailureInfo(3, "Cannot download the configuration file from "
					+ strUrl + ": " + ex.getMessage());
			return false;
		}
	}

	/**
	 * Loads this phone's entry. With bAutoUpdate the file is downloaded first when the local one
	 * is missing or has no entry for this phone.
	 */
	public boolean loadingXMLFile(boolean bAutoUpdate) {
		// A local entry wins; the network is used only when that fails.
		if (readEntry()) {
			return true;
		}
		// The download runs only with bAutoUpdate and a path set, and its file is read again
		// before success is claimed.
		if (bAutoUpdate && _strPathFileName != null && downloadXMLFile(_strPathFileName) && readEntry()) {
			return true;
		}
		// Also reached after a failed download, so the app then gets code 3 followed by 1 or 2; a
		// download that works but still has no entry gives 2.
		if (!Common.isFileExist(_strPathFileName)) {
			_cbMagReaderMsg.onReceiveMsgFailureInfo(1, "The configuration file " + _strPathFileName + " does not exist.");
		} else {
			_cbMagReaderMsg.onReceiveMsgFailureInfo(2, "The configuration file has no entry for this phone: "
					+ getManufacture() + " " + getModel() + ".");
		}
		return false;
	}

	private boolean readEntry() {
		if (!Common.isFileExist(_strPathFileName)) {
			return false;
		}
		UniMagConfigXMLManager xml = new UniMagConfigXMLManager();
		xml.setPathFileName(_strPathFileName);
		// Matched by Build.MANUFACTURER and Build.MODEL.
		if (!xml.ReadXMLCfgByModel(getManufacture(), getModel())) {
			return false;
		}
		// A fresh object is filled and stored only at the end, so a failed read keeps the
		// parameters loaded before.
		StructConfigParameters params = new StructConfigParameters();
		params.setWaveDirection(xml.getWaveDirection());
		params.setFrequenceInput(xml.getFrequenceInput());
		params.setFrequenceOutput(xml.getFrequenceOutput());
		params.set_Low(xml.get_Low());
		params.set_High(xml.get_High());
		params.set__Low(xml.get__Low());
		params.set__High(xml.get__High());
		params.sethighThreshold(xml.gethighThreshold());
		params.setlowThreshold(xml.getlowThreshold());
		params.setdevice_Apm_Base(xml.getdevice_Apm_Base());
		params.setBaudRate(xml.getBaudRate());
		params.setMin(xml.getMin());
		params.setMax(xml.getMax());
		params.setPreAmbleFactor(xml.getPreAmbleFactor());
		params.setDirectionOutputWave(xml.getDirectionOutputWave());
		params.setRecordBufferSize(xml.getRecordBufferSize());
		params.setRecordReadBufferSize(xml.getRecordReadBufferSize());
		params.setSupportStatuses(xml.getSupportStatuses());
		params.setShuttleChannel(xml.getShuttleChannel());
		_myConfigParams = params;
		return true;
	}
}
