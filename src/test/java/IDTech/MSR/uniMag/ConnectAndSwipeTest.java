package IDTech.MSR.uniMag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import readerstub.ReaderStandIn;

@RunWith(RobolectricTestRunner.class)
public class ConnectAndSwipeTest {

	static final String CONFIG = new File("src/main/resources/IDT_uniMagCfg.xml").getAbsolutePath();

	Context ctx = RuntimeEnvironment.getApplication();
	Events events = new Events();
	ReaderStandIn standIn = new ReaderStandIn();
	UniMagReader reader;

	@Before
	public void setUp() {
		reader = new UniMagReader(events, ctx);
		reader.setXMLFileNameWithPath(CONFIG);
		assertTrue(reader.loadingConfigurationXMLFile(false));
	}

	@After
	public void tearDown() {
		standIn.unplug(ctx);
		reader.unregisterListen();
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

		assertTrue(reader.startSwipeCard());
		standIn.swipe(";4111111111111111=29121010000000000000?");
		assertEquals("card:;4111111111111111=29121010000000000000?", events.await("card:", 5000));
	}
}
