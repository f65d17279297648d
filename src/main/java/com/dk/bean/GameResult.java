/*
 * Wraps a list of games and a count, with a linear lookup by game id that returns the first match,
 * or null when the list is null or nothing matches.
 */
package com.dk.bean;

import com.peldenix.bean.annotation.AdfJsonColumn;

import java.util.ArrayList;

public class GameResult extends BaseBean{

	public GameResult(String mJson) {
		super(mJson);
	}
	
    @AdfJsonColumn
    public ArrayList<GameInfo> game;
    @AdfJsonColumn
    public int num;
    
    public GameInfo queryByGameId(String gid){
    	if(game != null){
	        for(GameInfo info : game){
	        	if(info.gameid != null && info.gameid.equals(gid)){
	        		return info;
	        	}
	        }
    	}
        return null;
    }
}
