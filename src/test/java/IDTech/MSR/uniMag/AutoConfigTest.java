package IDTech.MSR.uniMag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class AutoConfigTest extends ReaderTestBase {

	/**
	 * Runs before the base class unplugs, so no search outlives its test.
	 */
	@After
	public void stopSearch() {
		reader.stopAutoConfig();
	}

	@Test
	public void findsTheSetThatReadsAnInvertedReaderThenSwipes() throws Exception {
		assertFalse(reader.startAutoConfig(true));
		// The shipped entry reads the wave upright; this phone's input turns it over.
		standIn.setInverted(true);
		// With the grant refused, plugging in sends nothing, so only the search below can connect.
		events.grant = false;
		standIn.plugIn(ctx);
		events.grant = true;

		assertTrue(reader.startAutoConfig(true));
		// substring(9) drops the 'progress:' prefix, leaving 25 from 'progress:25'.
		int first = Integer.parseInt(events.await("progress:", 5000).substring(9));
		events.await("connected", 10000);
		assertTrue(first > 0 && first < 100);
		assertEquals(UniMagReader.ReaderType.UM_II, reader.getAttachedReaderType());

		assertTrue(reader.startSwipeCard());
		standIn.swipe(";4111111111111111=29121010000000000000?");
		assertEquals("card:;4111111111111111=29121010000000000000?", events.await("card:", 5000));
	}

	@Test
	public void noSetWorksGivesTheTimeoutMessage() throws Exception {
		standIn.setAnswering(false);
		events.grant = false;
		standIn.plugIn(ctx);
		assertTrue(reader.startAutoConfig(true));
		events.await("progress:100", 15000);
		events.await("timeout:Can not configure", 1000);
		assertFalse(events.has("connected"));
	}

	@Test
	public void stopAutoConfigEndsTheSearch() throws Exception {
		standIn.setAnswering(false);
		events.grant = false;
		standIn.plugIn(ctx);
		assertTrue(reader.startAutoConfig(true));
		events.await("progress:", 5000);
		reader.stopAutoConfig();
		// Two seconds give a search that is still running time to report more progress or the
		// timeout.
		Thread.sleep(2000);
		assertFalse(events.has("progress:100"));
		assertFalse(events.has("timeout:"));
	}
}
