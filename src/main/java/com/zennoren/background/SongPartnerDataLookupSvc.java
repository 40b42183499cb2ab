/*
 * Runs as a background thread that polls every five seconds, calling Song.loadMissingPartnerData
 * each time. Exceptions from a poll are logged and polling continues.
 */
package com.zennoren.background;

import com.zennoren.data.Song;

import org.apache.log4j.Logger;

public class SongPartnerDataLookupSvc extends Thread {

    static Logger logger = Logger.getLogger(SongPartnerDataLookupSvc.class);
    private boolean running = true;

    public void run() {

        while (running) {

            try {

                lookForRequests();

                Thread.currentThread().sleep(5 * 1000L); // every 5 seconds

            } catch (Exception e) {
                logger.error("Error while running service", e);
            }

        }

    }

    private void lookForRequests() throws Exception {
    
    	Song.loadMissingPartnerData();
    	
    }
    
}
