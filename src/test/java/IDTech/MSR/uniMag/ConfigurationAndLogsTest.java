/*
 * Tests loading the shipped configuration and its entry for this phone. It also covers the failure
 * messages for a missing file (1), a missing entry (2) and a failed download (3), and downloading
 * the file from a local JDK HttpServer named through a system property. The last tests check the
 * log and recording files written to the app's files folder. configWith makes edited copies of the
 * shipped file, so each case changes one text.
 */
package IDTech.MSR.uniMag;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import IDTech.MSR.uniMag.UniMagReader.ReaderType;
import IDTech.MSR.uniMag.UniMagReader.SupportStatus;

public class ConfigurationAndLogsTest extends ReaderTestBase {

	/**
	 * Field initializers run after the base class's, so ctx is already set here.
	 */
	File dir = ctx.getFilesDir();
	HttpServer server;

	@After
	public void stopServer() {
		// The property is JVM-wide, so clearing it keeps one test's server address from reaching
		// the next test.
		System.clearProperty(UniMagConfigHelper.CONFIG_URL_PROPERTY);
		if (server != null) {
			server.stop(0);
		}
	}

	/** A copy of the shipped file with one text replaced. */
	private String configWith(String from, String to) throws Exception {
		String xml = new String(Files.readAllBytes(new File(CONFIG).toPath()), StandardCharsets.UTF_8);
		// Naming the copy by the replacement's hash gives each edit its own file; String.replace
		// changes every occurrence.
		File file = new File(dir, "cfg_" + to.hashCode() + ".xml");
		Files.write(file.toPath(), xml.replace(from, to).getBytes(StandardCharsets.UTF_8));
		return file.getPath();
	}

	@Test
	public void loadsThisPhonesEntryAndItsSupportStatuses() throws Exception {
		assertEquals("robolectric", reader.getInfoManufacture());
		assertEquals("robolectric", reader.getInfoModel());
		assertEquals(SupportStatus.SUPPORTED, reader.getSupportStatus(ReaderType.UM_II));
		assertEquals(SupportStatus.MAYBE_SUPPORTED, reader.getSupportStatus(ReaderType.UM_2G));
		assertEquals(SupportStatus.UNSUPPORTED, reader.getSupportStatus(ReaderType.SHUTTLE));
		// UM_2G_OR_PRO: UM2G=M and UMP=S differ, so maybe.
		assertEquals(SupportStatus.MAYBE_SUPPORTED, reader.getSupportStatus(ReaderType.UM_2G_OR_PRO));

		// Turning UM2G=M into UM2G=S makes both letters S, so the combined type becomes supported
		// after a reload without download.
		reader.setXMLFileNameWithPath(configWith("UM2G=M", "UM2G=S"));
		assertTrue(reader.loadingConfigurationXMLFile(false));
		assertEquals(SupportStatus.SUPPORTED, reader.getSupportStatus(ReaderType.UM_2G_OR_PRO));
	}

	@Test
	public void missingFileOrEntryFailsWithAMessage() throws Exception {
		reader.setXMLFileNameWithPath(new File(dir, "none.xml").getPath());
		assertFalse(reader.loadingConfigurationXMLFile(false));
		events.await("failure:1:", 100);

		// Renaming the phone's tag leaves no entry for this phone, which gives failure 2 and
		// leaves swiping refused.
		reader.setXMLFileNameWithPath(configWith("robolectric>", "otherphone>"));
		assertFalse(reader.loadingConfigurationXMLFile(false));
		events.await("failure:2:", 100);
		assertFalse(reader.startSwipeCard());
	}

	@Test
	public void downloadsTheFileFromTheServer() throws Exception {
		byte[] xml = Files.readAllBytes(new File(CONFIG).toPath());
		// Port 0 lets the system pick a free port, which is read back for the URL below.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/IDT_uniMagCfg.xml", exchange -> {
			exchange.sendResponseHeaders(200, xml.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(xml);
			}
		});
		server.start();
		System.setProperty(UniMagConfigHelper.CONFIG_URL_PROPERTY,
				"http://localhost:" + server.getAddress().getPort() + "/IDT_uniMagCfg.xml");

		File target = new File(dir, "downloaded.xml");
		assertTrue(reader.downloadXMLFile(target.getPath()));
		assertArrayEquals(xml, Files.readAllBytes(target.toPath()));

		File local = new File(dir, "local.xml");
		reader.setXMLFileNameWithPath(local.getPath());
		// The local file does not exist yet, so loading fails without download; with download on,
		// the file is fetched into the set path and then loaded.
		assertFalse(reader.loadingConfigurationXMLFile(false));
		assertTrue(reader.loadingConfigurationXMLFile(true));
		assertArrayEquals(xml, Files.readAllBytes(local.toPath()));
		assertEquals(SupportStatus.SUPPORTED, reader.getSupportStatus(ReaderType.UM_II));
	}

	@Test
	public void serverDownFailsWithAMessage() throws Exception {
		int port;
		// Opening and closing a socket yields a port with nothing listening, so the connection is
		// refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		System.setProperty(UniMagConfigHelper.CONFIG_URL_PROPERTY, "http://localhost:" + port + "/IDT_uniMagCfg.xml");
		assertFalse(reader.downloadXMLFile(new File(dir, "downloaded.xml").getPath()));
		events.await("failure:3:", 100);

		reader.setXMLFileNameWithPath(new File(dir, "local.xml").getPath());
		// With download on, the download failure (3) comes first, then the missing local file (1).
		assertFalse(reader.loadingConfigurationXMLFile(true));
		events.await("failure:3:", 100);
		events.await("failure:1:", 100);
	}

	@Test
	public void logsAndWavesGoToTheLogFolderUntilDeleted() throws Exception {
		reader.setSaveLogEnable(true);
		reader.WriteLogIntoFile("a line of the app");
		connect();
		standIn.unplug(ctx);

		File[] logs = dir.listFiles((d, name) -> name.startsWith("Log_") && name.endsWith(".txt"));
		assertEquals(1, logs.length);
		String log = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
		assertTrue(log.contains("==Model=robolectric"));
		assertTrue(log.contains("a line of the app"));
		// Connecting records at least two OOPCM wave files beside the log.
		assertTrue(dir.listFiles((d, name) -> name.startsWith("OOPCM_") && name.endsWith(".wav")).length >= 2);

		reader.deleteLogs();
		assertEquals(0, dir.listFiles((d, name) -> name.startsWith("Log_") || name.startsWith("OOPCM_")).length);
	}

	@Test
	public void verboseLoggingPrintsToTheConsole() {
		reader.WriteLogIntoFile("quiet");
		// Without verbose logging nothing reaches the uniMagSDK tag; under Robolectric, ShadowLog
		// captures the console output.
		assertTrue(ShadowLog.getLogsForTag("uniMagSDK").isEmpty());
		reader.setVerboseLoggingEnable(true);
		reader.WriteLogIntoFile("loud");
		assertEquals("loud", ShadowLog.getLogsForTag("uniMagSDK").get(0).msg);
	}
}
