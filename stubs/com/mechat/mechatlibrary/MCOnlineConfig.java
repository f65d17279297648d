// Stand-in for the MeChat customer-chat SDK, which can't be had: which agents to ask for.
package com.mechat.mechatlibrary;

public class MCOnlineConfig {
	private String channel;

	public void setChannel(String channel) {
		this.channel = channel;
	}
}
