/*
 * Unit tests for how TaskSettings parses the host argument and how its name filter, checkExclude,
 * accepts names.
 */
package ru.elteza.ae3mod.ftp2lfssync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.MalformedURLException;
import java.util.List;

import org.junit.jupiter.api.Test;

class TaskSettingsTest {
	/**
	 * Builds settings around the given host with one exclude entry, tmp; only the host varies
	 * between cases.
	 */
	private static TaskSettings settings(final String host) throws MalformedURLException {

		return new TaskSettings(host, "/", "local", SyncDirection.DOWNLOAD, false, 0, List.of("tmp"));
	}

	@Test
	void parsesHost() throws Exception {

		final TaskSettings full = settings("bob:pw@localhost:2121");
		assertEquals("bob", full.getRemoteUser());
		assertEquals("pw", full.getRemotePassword());
		assertEquals("localhost", full.getRemoteHost());
		assertEquals(2121, full.getRemotePort());

		final TaskSettings plain = settings("localhost");
		assertNull(plain.getRemoteUser());
		assertNull(plain.getRemotePassword());
		assertEquals(21, plain.getRemotePort());

		// The user ends at the first colon, so a:b:c@h yields user a and password b:c, and bob@h
		// gives an empty password rather than null.
		assertEquals("a", settings("a:b:c@h").getRemoteUser());
		assertEquals("b:c", settings("a:b:c@h").getRemotePassword());
		assertEquals("", settings("bob@h").getRemotePassword());
		assertThrows(MalformedURLException.class, () -> settings("localhost:abc"));
	}

	@Test
	void checkExclude() throws Exception {

		final TaskSettings settings = settings("localhost");
		// Empty names, names starting with a dot or a colon, and a.tmp.txt, which holds the
		// exclude entry, are all rejected; a.txt passes.
		assertFalse(settings.checkExclude(""));
		assertFalse(settings.checkExclude(".x"));
		assertFalse(settings.checkExclude(":x"));
		assertFalse(settings.checkExclude("a.tmp.txt"));
		assertTrue(settings.checkExclude("a.txt"));
	}
}
