package IDTech.MSR.uniMag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import java.nio.charset.StandardCharsets;

public class ReaderCommandsTest extends ReaderTestBase {

	@Before
	public void plugIn() throws Exception {
		connect();
	}

	/**
	 * Requires an accepted answer (06) for the given command and returns the hex after it, so
	 * 'result:3:06414243' gives '414243'.
	 */
	private String answer(int cmdID) throws InterruptedException {
		String result = events.await("result:", 5000);
		assertTrue(result, result.startsWith("result:" + cmdID + ":06"));
		return result.substring(("result:" + cmdID + ":06").length());
	}

	@Test
	public void getVersionAnswersWithTheReadersText() throws Exception {
		assertTrue(reader.sendCommandGetVersion());
		String hex = answer(UniMagReaderMsg.cmdGetVersion);
		assertEquals("UniMag II stand-in V1.00", new String(Common.getBytesFromHexString(hex), StandardCharsets.US_ASCII));
	}

	@Test
	public void setCommandsChangeTheSettingsAndDefaultRestoresThem() throws Exception {
		// Settings: encryption (1 TDES, 2 AES), error notification, expiration date, forced encryption, pre-PAN.
		assertTrue(reader.sendCommandSetPrePAN(6));
		answer(UniMagReaderMsg.cmdSetPrePAN);
		assertTrue(reader.sendCommandEnableAES());
		answer(UniMagReaderMsg.cmdEnableAES);
		assertTrue(reader.sendCommandDisnableErrNotification());
		answer(UniMagReaderMsg.cmdDisableErrNotification);
		assertTrue(reader.sendCommandEnableExpDate());
		answer(UniMagReaderMsg.cmdEnableExpDate);
		assertTrue(reader.sendCommandEnableForceEncryption());
		answer(UniMagReaderMsg.cmdEnableForceEncryption);
		assertTrue(reader.sendCommandGetSettings());
		// In the order above: 02 AES, 00 error notification off, 01 expiration date on, 01 forced
		// encryption on, 06 pre-PAN.
		assertEquals("0200010106", answer(UniMagReaderMsg.cmdGetSettings));

		assertTrue(reader.sendCommandDefaultGeneralSettings());
		answer(UniMagReaderMsg.cmdDefaultGeneralSettings);
		assertTrue(reader.sendCommandGetSettings());
		// Defaults: 01 TDES, 01 error notification on, 00 expiration date off, 00 forced
		// encryption off, 04 pre-PAN.
		assertEquals("0101000004", answer(UniMagReaderMsg.cmdGetSettings));
	}

	@Test
	public void getNextKSNGivesSuccessiveValues() throws Exception {
		assertTrue(reader.sendCommandGetNextKSN());
		String first = answer(UniMagReaderMsg.cmdGetNextKSN);
		assertTrue(reader.sendCommandGetNextKSN());
		String second = answer(UniMagReaderMsg.cmdGetNextKSN);
		// 20 hex digits are 10 bytes; the last six digits, from index 14, grow by exactly one per
		// call.
		assertEquals(20, first.length());
		assertEquals(Long.parseLong(first.substring(14), 16) + 1, Long.parseLong(second.substring(14), 16));
		assertTrue(reader.sendCommandGetSerialNumber());
		assertEquals("SN20261216", new String(Common.getBytesFromHexString(answer(UniMagReaderMsg.cmdGetSerialNumber)),
				StandardCharsets.US_ASCII));
	}

	@Test
	public void refusedCommandArrivesAsRefusal() throws Exception {
		assertTrue(reader.sendCommandSetPrePAN(9));
		// A refusal is the byte 15 alone, with no data after it; pre-PAN 9 is refused where 6 was
		// accepted.
		assertEquals("result:" + UniMagReaderMsg.cmdSetPrePAN + ":15", events.await("result:", 5000));
	}

	@Test
	public void unansweredCommandTimesOut() throws Exception {
		standIn.setAnswering(false);
		assertTrue(reader.sendCommandEnableTDES());
		// The timeout arrives through the reader callback, and no result follows it.
		events.await("timeout:", 5000);
		assertFalse(events.has("result:"));
	}
}
