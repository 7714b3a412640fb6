/*
 * Replacement for the reader maker's auto-config library, which no registry serves: only the
 * members that the uniMag library calls. See README.md.
 */
package com.idtechproducts.unimag.autoconfig;

/** Told of the search's progress and of its result. */
public interface AutoConfigClient {

	/** The first set that the reader answered on, or null when none did. */
	void reportConfig(ConfigParameter config);

	void reportCurrentTestingConfig(ConfigParameter config);

	/** 0 to 100. */
	void reportProgress(int progress);
}
