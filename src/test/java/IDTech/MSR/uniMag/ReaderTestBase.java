package IDTech.MSR.uniMag;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import readerstub.ReaderStandIn;

/** An app with the shipped configuration loaded, and the reader stand-in beside it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ReaderTestBase {

	/**
	 * Resolved against the working directory, which must be the module root.
	 */
	public static final String CONFIG = new File("src/main/resources/IDT_uniMagCfg.xml").getAbsolutePath();

	protected Context ctx = RuntimeEnvironment.getApplication();
	protected Events events = new Events();
	protected ReaderStandIn standIn = new ReaderStandIn();
	protected UniMagReader reader;

	@Before
	public void createReader() {
		reader = new UniMagReader(events, ctx);
		reader.setXMLFileNameWithPath(CONFIG);
		assertTrue(reader.loadingConfigurationXMLFile(false));
	}

	@After
	public void unplugReader() {
		standIn.unplug(ctx);
		// Unregistering stops this reader from reacting to a later test's plug-in.
		reader.unregisterListen();
	}

	protected void connect() throws Exception {
		standIn.plugIn(ctx);
		events.await("connected", 5000);
	}
}
