package com.zennoren.external;

/** What a song lookup (SongAPI.loadSong) returns. */
public class SongAPIResultData {

	public String productId;

	public SongAPIResultData(String productId) {
		this.productId = productId;
	}

}
