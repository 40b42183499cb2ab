/*
 * Runs as a background thread that, every five minutes, calls Game.archiveGames with the Complete
 * status and the value -24. Any exception from a pass is logged, and the loop keeps running.
 */
package com.zennoren.background;

import com.zennoren.data.Game;

import org.apache.log4j.Logger;

public class GameArchiver extends Thread {

    static Logger logger = Logger.getLogger(GameArchiver.class);
    private boolean running = true;

    public void run() {

        while (running) {

            try {

                archiveGames();

                Thread.currentThread().sleep(300 * 1000L); // every 5 minutes

            } catch (Exception e) {
                logger.error("Error while running service", e);
            }

        }

    }

    private void archiveGames() {

    	Game.archiveGames(Game.GameStatus.Complete, -24);

    }
    
}
