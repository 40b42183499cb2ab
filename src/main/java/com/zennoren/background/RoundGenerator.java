/*
 * Runs as a background thread that generates one new round per genre every 200 seconds and saves
 * each with an integer adventurousness level. It skips the pass while the round collection already
 * holds more than 10,000 entries. Failures in a pass are logged and the loop continues.
 */
package com.zennoren.background;

import com.zennoren.data.Genre;
import com.zennoren.data.Round;

import java.util.List;

import org.apache.log4j.Logger;

public class RoundGenerator extends Thread {

    static Logger logger = Logger.getLogger(RoundGenerator.class);
    private boolean running = true;

    public void run() {

    	float adv = 0.1F;
    	
        while (running) {

            try {

            	adv = 0.4F;
                generateRounds(adv);

            } catch (Exception e) {
                logger.error("Error while running service", e);
            }

            // Sleeping in its own try block means a failed generation pass still waits the full
            // 200 seconds before the next pass.
            try {
                Thread.currentThread().sleep(200 * 1000L);
            } catch (Exception ign) { }
            
            adv += 0.1;
            if (adv > 1.0F)
            	adv = 0.1F;

        }

    }

    private void generateRounds(double adv) throws Exception {
    
    	List<Genre> genres = Genre.getAll();
    	
    	long count = Round.getRoundCollection().count();
    	if (count > 10000) {
    		logger.info("At " + count + " rounds -- not adding any more at this time");
    		return;
    	}

    	logger.info("Generating Rounds for " + genres.size() + " genres");
    	for (Genre genre : genres) {
    		
        	logger.info("Generating a round for [" + genre.getName() + " | " + adv + "]");
            Round round = Round.generateRoundByGenre(genre.getName(), null);
            // The level is stored as adv times ten, truncated, so a pass with adv 0.4 saves
            // adventurousness 4.
            round.put("adventurousness", (int) (adv * 10));
            round.save("Round Generator");

            // A 30-second pause between genres spreads out the work, so one pass over the 26
            // genres that Genre.loadData seeds takes about 13 minutes.
            Thread.sleep(30 * 1000L);
    	}
    	
    }
    
}
