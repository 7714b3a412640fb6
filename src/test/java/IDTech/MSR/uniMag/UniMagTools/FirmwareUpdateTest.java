package IDTech.MSR.uniMag.UniMagTools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.locks.ReentrantLock;

import IDTech.MSR.uniMag.Common;
import IDTech.MSR.uniMag.ReaderTestBase;
import IDTech.MSR.uniMag.UniMagConfigHelper;

public class FirmwareUpdateTest extends ReaderTestBase {

	UniMagSDKTools tools;
	/**
	 * Three blocks of 256 bytes; seeding Random with 7 makes the content the same on every run.
	 */
	byte[] firmware = new byte[3 * 256];
	File bin = new File(ctx.getFilesDir(), "firmware.bin");

	@Before
	public void connectAndLink() throws Exception {
		connect();
		tools = new UniMagSDKTools(events, ctx);
		tools.setUniMagReader(reader);
		// Links the reader to the tools' proxy, the opposite direction of setUniMagReader.
		reader.setSDKToolProxy(tools.getSDKToolProxy());
		new Random(7).nextBytes(firmware);
		Files.write(bin.toPath(), firmware);
	}

	private byte[] challenge() throws Exception {
		assertTrue(tools.setFirmwareBINFile(bin.getPath()));
		assertTrue(tools.getChallenge());
		String result = events.await("challenge:", 10000);
		assertTrue(result, result.startsWith("challenge:201:"));
		// substring(14) drops 'challenge:201:' and leaves the 8 challenge bytes in hex.
		return Common.getBytesFromHexString(result.substring(14));
	}

	@Test
	public void updatesEveryBlockAndTheReaderHoldsTheFile() throws Exception {
		// A file loaded twice is checked against its own CRC, not the sum of both loads.
		assertTrue(tools.setFirmwareBINFile(bin.getPath()));
		byte[] challenge = challenge();
		assertEquals(8, challenge.length);
		assertTrue(tools.updateFirmware(challenge));
		for (int block = 1; block <= 3; block++) {
			events.await("block:" + block, 10000);
		}
		assertEquals("update:301", events.await("update:", 10000));
		assertArrayEquals(firmware, standIn.getFirmware());

		// The reader still answers its own commands afterwards.
		assertTrue(reader.sendCommandGetVersion());
		events.await("result:", 5000);
	}

	@Test
	public void skippedChallengeStillUpdates() throws Exception {
		standIn.setSkipChallenge(true);
		assertTrue(tools.setFirmwareBINFile(bin.getPath()));
		assertTrue(tools.getChallenge());
		assertEquals("challenge:205:", events.await("challenge:", 10000));
		// With the challenge skipped, a null challenge is accepted.
		assertTrue(tools.updateFirmware(null));
		assertEquals("update:301", events.await("update:", 15000));
	}

	@Test
	public void fileOfPartBlocksAndBadChallengeAreRefused() throws Exception {
		// 700 bytes is two full blocks with 188 left over, so the file is refused.
		Files.write(bin.toPath(), Arrays.copyOf(firmware, 700));
		assertFalse(tools.setFirmwareBINFile(bin.getPath()));
		// With no file loaded, the challenge gives 203 and the update 306; with a file but no
		// challenge, 307; with a challenge but only 7 bytes, 308.
		assertFalse(tools.getChallenge());
		assertEquals("challenge:203:", events.await("challenge:", 1000));
		assertFalse(tools.updateFirmware(new byte[8]));
		assertEquals("update:306", events.await("update:", 1000));

		Files.write(bin.toPath(), firmware);
		assertTrue(tools.setFirmwareBINFile(bin.getPath()));
		assertFalse(tools.updateFirmware(new byte[8]));
		assertEquals("update:307", events.await("update:", 1000));
		challenge();
		assertFalse(tools.updateFirmware(new byte[7]));
		assertEquals("update:308", events.await("update:", 1000));
	}

	@Test
	public void refusedBlockFails() throws Exception {
		// Refusing block 1 ends the update with 302 before block 3 is reached.
		standIn.setRefusedBlock(1);
		assertTrue(tools.updateFirmware(challenge()));
		assertEquals("update:302", events.await("update:", 10000));
		assertFalse(events.has("block:3"));
	}

	@Test
	public void unansweredBlockFails() throws Exception {
		byte[] challenge = challenge();
		// Silence set after the challenge leaves the first update step unanswered, so the 3-second
		// timeout gives 303.
		standIn.setAnswering(false);
		assertTrue(tools.updateFirmware(challenge));
		assertEquals("update:303", events.await("update:", 10000));
	}

	@Test
	public void blocksBeforeAFileLeaveTheReaderItsCommands() throws Exception {
		// sendBlocks with no file throws NullPointerException; the reader's own commands must
		// still be answered after it.
		try {
			((UniMagSDKToolsHelper) tools.getSDKToolProxy()).sendBlocks();
			fail();
		} catch (NullPointerException expected) {
		}
		assertTrue(reader.sendCommandGetVersion());
		events.await("result:", 5000);
	}

	@Test
	public void challengeWithTheConfigurationHandedInDirectly() throws Exception {
		// Builds the configuration and the helper directly, with its own lock and no UniMagReader,
		// to show that a challenge works without the reader object.
		UniMagConfigHelper config = new UniMagConfigHelper(events, ctx);
		config.setPathFileName(CONFIG);
		assertTrue(config.loadingXMLFile(false));
		UniMagSDKToolsHelper helper = new UniMagSDKToolsHelper(events, ctx);
		helper.setCfgParas(config.getConfigParams());
		helper.setCommandSyncSignal(new ReentrantLock());
		assertTrue(helper.setFirmwareBINFile(bin.getPath()));
		assertTrue(helper.getChallenge());
		assertTrue(events.await("challenge:", 10000).startsWith("challenge:201:"));
	}
}
