package example;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;

import IDTech.MSR.uniMag.UniMagReader;
import IDTech.MSR.uniMag.UniMagReaderMsg;
import readerstub.ReaderStandIn;

/**
 * An app that reads one card: it loads the shipped configuration, says yes when asked to check the
 * reader, plugs the reader stand-in in, starts a swipe, swipes the card whose track text the
 * system property "card" gives, and prints what each callback received. Robolectric is the Android
 * host here, so JUnit's runner starts it; see README.md for the command.
 */
@RunWith(RobolectricTestRunner.class)
public class CardSwipeExample implements UniMagReaderMsg {

	private final Object done = new Object();
	private volatile boolean finished = false;

	@Test
	public void run() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// The track text falls back to this default when the card property is unset.
		String card = System.getProperty("card", "%B4111111111111111^DOE/JOHN^29121010000000000000?");

		UniMagReader reader = new UniMagReader(this, ctx);
		// The relative path is resolved against the working directory, so the run must start in
		// the project folder.
		reader.setXMLFileNameWithPath(new File("src/main/resources/IDT_uniMagCfg.xml").getAbsolutePath());
		print("loadingConfigurationXMLFile: " + reader.loadingConfigurationXMLFile(false));

		ReaderStandIn standIn = new ReaderStandIn();
		standIn.plugIn(ctx);
		// Returns once onReceiveMsgConnected or onReceiveMsgTimeout calls finish, or after 5000 ms
		// with neither.
		waitFor(5000);
		print("attached reader: " + reader.getAttachedReaderType());

		// The connect left finished true; without this reset the next waitFor would return at once
		// and the swipe would never be awaited.
		finished = false;
		print("startSwipeCard: " + reader.startSwipeCard());
		standIn.swipe(card);
		// Ends at onReceiveMsgCardData, at a timeout message, or after 5000 ms.
		waitFor(5000);

		standIn.unplug(ctx);
		reader.unregisterListen();
	}

	/**
	 * Waits until finished is set or ms have passed. The loop recomputes the time left, so an
	 * early or spurious wakeup only splits the wait and never lengthens it. The flag is checked
	 * under the lock, so a finish that came before the wait is not missed.
	 */
	private void waitFor(long ms) throws InterruptedException {
		synchronized (done) {
			long end = System.currentTimeMillis() + ms;
			while (!finished && System.currentTimeMillis() < end) {
				done.wait(end - System.currentTimeMillis());
			}
		}
	}

	private void finish() {
		synchronized (done) {
			finished = true;
			done.notifyAll();
		}
	}

	private static void print(String line) {
		System.out.println("[example] " + line);
	}

	@Override
	public boolean getUserGrant(int type, String strMessage) {
		print("getUserGrant(" + type + ", \"" + strMessage + "\") -> yes");
		return true;
	}

	@Override
	public void onReceiveMsgToConnect() { print("onReceiveMsgToConnect"); }

	@Override
	public void onReceiveMsgConnected() {
		print("onReceiveMsgConnected");
		finish();
	}

	@Override
	public void onReceiveMsgDisconnected() { print("onReceiveMsgDisconnected"); }

	@Override
	public void onReceiveMsgTimeout(String strTimeoutMsg) {
		print("onReceiveMsgTimeout: " + strTimeoutMsg);
		finish();
	}

	@Override
	public void onReceiveMsgFailureInfo(int index, String strMessage) { print("onReceiveMsgFailureInfo " + index + ": " + strMessage); }

	@Override
	public void onReceiveMsgToSwipeCard() { print("onReceiveMsgToSwipeCard"); }

	@Override
	public void onReceiveMsgAutoConfigProgress(int progressValue) { print("onReceiveMsgAutoConfigProgress " + progressValue); }

	@Override
	public void onReceiveMsgCardData(byte[] cardData) {
		// The card bytes are shown as US-ASCII text.
		print("onReceiveMsgCardData: " + new String(cardData, StandardCharsets.US_ASCII));
		finish();
	}

	@Override
	public void onReceiveMsgCommandResult(int commandID, byte[] cmdReturn) { print("onReceiveMsgCommandResult " + commandID); }
}
