/*
 * Declares the callback through which UniMagReader reports plug-in, connection, timeouts,
 * failures, auto-configuration progress, swiped card bytes and command answers. The app implements
 * it once and hands it to the reader, which calls it from library threads, so an implementation
 * must guard any state it shares with the rest of the app.
 */
package IDTech.MSR.uniMag;

/**
 * The app's callback: UniMagReader reports through it what happens to the reader. The calls come
 * from the library's own threads, not the main thread.
 */
public interface UniMagReaderMsg {

	/** Command ids that onReceiveMsgCommandResult names. */
	int cmdEnableTDES = 1;
	int cmdEnableAES = 2;
	int cmdGetVersion = 3;
	int cmdGetSettings = 4;
	int cmdDefaultGeneralSettings = 5;
	int cmdGetSerialNumber = 6;
	int cmdGetNextKSN = 7;
	int cmdEnableErrNotification = 8;
	int cmdDisableErrNotification = 9;
	int cmdEnableExpDate = 10;
	int cmdDisableExpDate = 11;
	int cmdEnableForceEncryption = 12;
	int cmdDisableForceEncryption = 13;
	int cmdSetPrePAN = 14;

	/** Asked before anything is sent to a reader that was just plugged in; false sends nothing. */
	boolean getUserGrant(int type, String strMessage);

	void onReceiveMsgToConnect();

	void onReceiveMsgConnected();

	void onReceiveMsgDisconnected();

	void onReceiveMsgTimeout(String strTimeoutMsg);

	/**
	 * In the tests, index 1 follows a missing configuration file, 2 a file with no entry for the
	 * phone, and 3 a failed download.
	 */
	void onReceiveMsgFailureInfo(int index, String strMessage);

	void onReceiveMsgToSwipeCard();

	void onReceiveMsgAutoConfigProgress(int progressValue);

	/** The bytes that the reader read off the swiped card. */
	void onReceiveMsgCardData(byte[] cardData);

	/**
	 * The reader's answer to a command: its first byte is 0x06 (done) or 0x15 (refused), the data
	 * that the command asked for follows.
	 */
	void onReceiveMsgCommandResult(int commandID, byte[] cmdReturn);
}
