/*
 * Replacement for the reader maker's auto-config library, which no registry serves: only the
 * members that the uniMag library calls. See README.md.
 */
package com.idtechproducts.unimag.autoconfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Tries candidate parameter sets in a thread of its own, varying what differs between phones
 * (amplitude and thresholds, input frequency, wave direction), and reports the first set that the
 * tester finds the reader answering on, or null when none does.
 */
public class ConfigSearch {

	/** Tries one set against the reader. */
	public interface Tester {
		boolean tryConfig(ConfigParameter candidate) throws InterruptedException;
	}

	private static final double[] AMPLITUDES = { 10000, 4000 };
	private static final short[] THRESHOLDS = { 2000, 1000 };
	private static final int[] FREQUENCIES = { 48000, 44100 };

	private final AutoConfigClient client;
	private final Tester tester;
	private volatile boolean stopped = false;

	public ConfigSearch(AutoConfigClient client, Tester tester) {
		this.client = client;
		this.tester = tester;
	}

	public boolean start() {
		new Thread(this::run, "autoconfig").start();
		return true;
	}

	public void stop() {
		stopped = true;
	}

	private void run() {
		List<ConfigParameter> candidates = new ArrayList<ConfigParameter>();
		for (int a = 0; a < AMPLITUDES.length; a++) {
			for (int frequency : FREQUENCIES) {
				for (int direction = 0; direction < 2; direction++) {
					candidates.add(new ConfigParameter(direction, frequency, AMPLITUDES[a], THRESHOLDS[a]));
				}
			}
		}
		ConfigParameter found = null;
		try {
			for (int i = 0; i < candidates.size() && found == null; i++) {
				if (stopped) {
					return;
				}
				client.reportCurrentTestingConfig(candidates.get(i));
				if (tester.tryConfig(candidates.get(i))) {
					found = candidates.get(i);
				}
				client.reportProgress((i + 1) * 100 / candidates.size());
			}
		} catch (InterruptedException e) {
			return;
		}
		if (!stopped) {
			client.reportConfig(found);
		}
	}
}
