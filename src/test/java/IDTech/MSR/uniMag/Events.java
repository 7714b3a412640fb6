/*
 * Records every callback of both the reader and the tools as a text event, such as 'card:...' or
 * 'result:3:06...'. The events sit under the object's own monitor because the library calls from
 * its own threads while the test thread waits in await or checks has.
 */
package IDTech.MSR.uniMag;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import IDTech.MSR.uniMag.UniMagTools.UniMagReaderToolsMsg;

/** The app's callbacks in the tests: it says yes or no when asked, and notes each call. */
public class Events implements UniMagReaderMsg, UniMagReaderToolsMsg {

	/**
	 * volatile because the test thread sets it while library threads read it in getUserGrant.
	 */
	public volatile boolean grant = true;
	private final List<String> events = new ArrayList<String>();

	private synchronized void add(String event) {
		events.add(event);
		// Wakes an await that may now find its prefix.
		notifyAll();
	}

	/** Waits for the first event that starts with the prefix, and removes it. */
	public synchronized String await(String prefix, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			for (int i = 0; i < events.size(); i++) {
				if (events.get(i).startsWith(prefix)) {
					// Removing the match means that two awaits on one prefix need two events.
					return events.remove(i);
				}
			}
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				throw new AssertionError("no '" + prefix + "' within " + timeoutMs + " ms; got " + events);
			}
			// wait releases the monitor so add can run; the loop rechecks after each wake and
			// works out again how much time is left.
			wait(left);
		}
	}

	public synchronized boolean has(String prefix) {
		// Unlike await, this leaves the event in place.
		return events.stream().anyMatch(e -> e.startsWith(prefix));
	}

	@Override
	public boolean getUserGrant(int type, String strMessage) {
		add("grant");
		return grant;
	}

	@Override
	public void onReceiveMsgToConnect() { add("toConnect"); }

	@Override
	public void onReceiveMsgConnected() { add("connected"); }

	@Override
	public void onReceiveMsgDisconnected() { add("disconnected"); }

	@Override
	public void onReceiveMsgTimeout(String strTimeoutMsg) { add("timeout:" + strTimeoutMsg); }

	@Override
	public void onReceiveMsgFailureInfo(int index, String strMessage) { add("failure:" + index + ":" + strMessage); }

	@Override
	public void onReceiveMsgToSwipeCard() { add("toSwipe"); }

	@Override
	public void onReceiveMsgAutoConfigProgress(int progressValue) { add("progress:" + progressValue); }

	@Override
	public void onReceiveMsgCardData(byte[] cardData) { add("card:" + new String(cardData, StandardCharsets.US_ASCII)); }

	@Override
	public void onReceiveMsgCommandResult(int commandID, byte[] cmdReturn) {
		// The hex starts with the status byte, so an accepted get-version reads as 'result:3:06'
		// followed by the answer's data.
		add("result:" + commandID + ":" + Common.getHexStringFromBytes(cmdReturn));
	}

	@Override
	public void onReceiveMsgChallengeResult(int returnCode, byte[] data) {
		add("challenge:" + returnCode + ":" + Common.getHexStringFromBytes(data));
	}

	@Override
	public void onReceiveMsgUpdateFirmwareResult(int result) { add("update:" + result); }

	@Override
	public void onReceiveMsgUpdateFirmwareProgress(int progressValue) { add("block:" + progressValue); }
}
