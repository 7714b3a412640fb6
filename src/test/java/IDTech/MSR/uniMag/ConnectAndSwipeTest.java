package IDTech.MSR.uniMag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import org.junit.Test;

import readerstub.ReaderStandIn;

public class ConnectAndSwipeTest extends ReaderTestBase {

	AudioManager audio = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);

	{
		// Set before the reader is created, which keeps the volume that it finds.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
	}

	@Test
	public void connectsAndReadsTwoSwipes() throws Exception {
		standIn.setType(ReaderStandIn.Type.SHUTTLE);
		standIn.plugIn(ctx);
		events.await("toConnect", 1000);
		events.await("connected", 5000);
		assertEquals(UniMagReader.ReaderType.SHUTTLE, reader.getAttachedReaderType());

		assertTrue(reader.startSwipeCard());
		events.await("toSwipe", 1000);
		standIn.swipe("%B4111111111111111^DOE/JOHN^29121010000000000000?");
		assertEquals("card:%B4111111111111111^DOE/JOHN^29121010000000000000?", events.await("card:", 5000));

		// A second startSwipeCard after a card arrives reads again.
		assertTrue(reader.startSwipeCard());
		standIn.swipe(";4111111111111111=29121010000000000000?");
		assertEquals("card:;4111111111111111=29121010000000000000?", events.await("card:", 5000));
	}

	@Test
	public void refusedGrantSendsNothing() throws Exception {
		events.grant = false;
		standIn.plugIn(ctx);
		events.await("grant", 1000);
		// The pause gives a wrongly sent connect message time to show up before the checks.
		Thread.sleep(1500);
		assertFalse(events.has("toConnect"));
		assertFalse(events.has("connected"));
		assertEquals(UniMagReader.ReaderType.UNKNOWN, reader.getAttachedReaderType());
	}

	@Test
	public void silentReaderTimesOut() throws Exception {
		standIn.setAnswering(false);
		standIn.plugIn(ctx);
		events.await("timeout:", 6000);
		assertFalse(events.has("connected"));
		assertFalse(reader.startSwipeCard());
	}

	@Test
	public void unplugMidSwipeDisconnectsAndRestoresVolume() throws Exception {
		connect();
		// While connected, the music stream is at its maximum; unplugging restores the 3 that was
		// set before the reader was created.
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(reader.startSwipeCard());
		standIn.unplug(ctx);
		events.await("disconnected", 1000);
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// A swipe after the unplug must not produce card data.
		standIn.swipe(";4111=2912?");
		Thread.sleep(1000);
		assertFalse(events.has("card:"));
		assertEquals(UniMagReader.ReaderType.UNKNOWN, reader.getAttachedReaderType());
	}

	@Test
	public void stopSwipeCardEndsTheWait() throws Exception {
		connect();
		assertTrue(reader.startSwipeCard());
		reader.stopSwipeCard();
		standIn.swipe(";4111=2912?");
		Thread.sleep(1500);
		assertFalse(events.has("card:"));
	}

	@Test
	public void swipeTimesOutAfterItsSeconds() throws Exception {
		// Values under 10 seconds are refused.
		assertFalse(reader.setTimeoutOfSwipeCard(9));
		assertTrue(reader.setTimeoutOfSwipeCard(10));
		connect();
		assertTrue(reader.startSwipeCard());
		// No timeout at 8 seconds but one by 12 shows that the 10-second limit holds.
		Thread.sleep(8000);
		assertFalse(events.has("timeout:"));
		events.await("timeout:", 4000);
	}

	@Test
	public void unregisteredReaderIgnoresThePlug() throws Exception {
		// After unregisterListen, the reader does not even ask for the grant.
		reader.unregisterListen();
		standIn.plugIn(ctx);
		Thread.sleep(500);
		assertFalse(events.has("grant"));
	}
}
