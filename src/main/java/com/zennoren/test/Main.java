/*
 * Sets up log4j and the app name, then logs a Rovi signature and a SHA-256 digest; separately,
 * loadAllRelatedArtists walks the artist collection page by page, requests related artists for
 * each artist with a pause after every request, and rebuilds the genre list after each page.
 */
package com.zennoren.test;

import com.mongodb.DBObject;
import com.zennoren.data.Artist;
import com.zennoren.external.RoviAPI;
import com.untzuntz.ustack.main.UOpts;
import com.untzuntz.ustack.util.BackendPager;
import com.untzuntz.ustack.util.HashSignature;

import java.util.List;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

public class Main {

	static Logger logger = Logger.getLogger(Main.class);
	
	public static void main(String[] args) throws Exception {
		
		DOMConfigurator.configure("log4j.xml");
		UOpts.setAppName("music");
		
		logger.info("Rovi Sig: " + RoviAPI.getSignature())	;
		logger.info("My Passw: " + HashSignature.sha256Digest("PASSWORD_PLACEHOLDER"));

	}
	
	public static void generateRound(String genre) throws Exception {
		
	}
	
	public static void loadAllRelatedArtists() throws Exception {
		
		int resultsPerPage = 15;
		
		BackendPager pager = new BackendPager();
		pager.setResultsPerPage(resultsPerPage);
		
		// The count is only a page budget: 40 artists give 40, 25, 10, so three pages of 15 run
		// before it drops to -5.
		long count = Artist.count();
		while (count > 0) {
			List<DBObject> artistList = Artist.search(null, pager, Artist.getArtistCollection(), null); 
			
			for (DBObject artistObj : artistList) {
				
				Artist artist = new Artist(artistObj);
				logger.info("===> Adding Related Artists for : " + artist.getName() + " [" + artist.getEchoNestId() + "]"); 
				// Requests up to 25 related artists; the returned count of new artists picks the
				// pause length.
				int added = Artist.addRelatedArtists(artist.getEchoNestId(), 25, "Bulk");
				// wait longer after new artists were added
				if (added > 0)
					Thread.sleep(30000);
				else
					Thread.sleep(5000);
			}
			
			pager.setPage(pager.getPage() + 1);
			count -= resultsPerPage;
			
			// The genre list is rebuilt after every page rather than once at the end.
			Artist.buildGenreList();
		}
		
	}
	
}
