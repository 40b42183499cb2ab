/*
 * Checks two entry points of Main. main must log a signature built from the API key and secret
 * properties, followed by a password digest. loadAllRelatedArtists must store the similar artist
 * found for a seeded artist.
 */
package com.zennoren.test;

import static org.junit.Assert.*;

import com.zennoren.ServerTestBase;
import com.zennoren.data.Artist;
import com.untzuntz.ustack.main.UOpts;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.log4j.Logger;
import org.junit.Test;

public class MainTest extends ServerTestBase {

	@Test
	public void mainLogsRoviSignatureAndDigest() throws Exception {
		List<String> log = log(Logger.getLogger(Main.class));
		System.setProperty("RoviAPIKey", "rovi-key");
		System.setProperty("RoviSecret", "rovi-secret");
		// The signature depends on the second in which main runs, so every second from before the
		// call to after it is tried. For example, a start at 100 and an end at 101 give two
		// candidates.
		long from = System.currentTimeMillis() / 1000;
		try {
			Main.main(new String[0]);
		} finally {
			System.clearProperty("RoviAPIKey");
			System.clearProperty("RoviSecret");
		}
		List<String> sigs = new ArrayList<String>();
		for (long t = from; t <= System.currentTimeMillis() / 1000; t++)
			sigs.add("Rovi Sig: " + DigestUtils.md5Hex("rovi-keyrovi-secret" + t));
		assertTrue(log.get(0), sigs.contains(log.get(0)));
		assertEquals("My Passw: " + DigestUtils.sha256Hex("PASSWORD_PLACEHOLDER"), log.get(1));
	}

	@Test(timeout = 120000)
	public void loadAllRelatedArtistsStoresSimilarArtists() throws Exception {
		List<String> log = log(Logger.getLogger(Artist.class));
		// loadAllRelatedArtists walks every stored artist and stops at one without an EchoNest id: give it a database of its own
		UOpts.setAppName(unique("related"));
		try {
			Artist.createByEchoNestId("ARLQSAJ08XUI6D39ZZ", "test");
			Main.loadAllRelatedArtists();
			Artist similar = Artist.getArtistByEchoNestId("ARZZG4ZDMEN2KHVDGA");
			assertEquals("ida mae fontaine|Blues", similar.getName() + "|" + similar.getGenre());
			// The seeded artist and its one similar artist make two.
			assertEquals(2, Artist.count());
			assertTrue(log.contains("Blues => 2.0"));
		} finally {
			// The app name goes back to "music" in finally, so later tests use the usual database
			// even if an assertion fails.
			UOpts.setAppName("music");
		}
	}

}
