/*
 * Declares the callbacks through which the firmware tools report challenge results, the final
 * update result and per-block progress, using the codes listed below. DataManage issues the
 * challenge and final results once the reader's answers arrive.
 */
package IDTech.MSR.uniMag.UniMagTools;

/**
 * The app's callback for UniMagSDKTools. Challenge results: 201 done (with the 8 challenge
 * bytes), 202 the reader refused, 203 no BIN file loaded, 205 the reader skips the challenge.
 * Firmware update results: 301 done, 302 the reader refused a step, 303 the reader did not
 * answer, 304 the reader's CRC of the blocks differs from the file's, 306 no BIN file loaded,
 * 307 no challenge done, 308 challenge data not 8 bytes.
 */
public interface UniMagReaderToolsMsg {

	void onReceiveMsgChallengeResult(int returnCode, byte[] data);

	void onReceiveMsgUpdateFirmwareResult(int result);

	/** The number of the block being sent, from 1. */
	void onReceiveMsgUpdateFirmwareProgress(int progressValue);
}
