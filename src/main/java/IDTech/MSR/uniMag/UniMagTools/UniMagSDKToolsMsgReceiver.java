/*
 * Declares the calls that the tools' CommandManage and DataManage make on UniMagSDKToolsHelper.
 * Both call ReceiveCommandReturn before they report a refusal or a timeout, so the helper handles
 * its part before the app hears of it.
 */
package IDTech.MSR.uniMag.UniMagTools;

/**
 * What the tools' CommandManage, DataManage and WavParser tell UniMagSDKToolsHelper.
 */
public interface UniMagSDKToolsMsgReceiver {

	/** The firmware commands' failures are reported under this command id. */
	int cmdFirmwareUpdate = 5;

	void ReceiveCommandReturn();

	void WriteLogIntoFile(String strLogInfo);

	void ShowVerboseLogInto(String tag, String logInfo);

	/** The reader refused the command. */
	void setCommandFailedResult(int commandID, int errCode);

	/** The reader did not answer the command. */
	void msgCommandTimeout(int cmdID, int errCode);
}
