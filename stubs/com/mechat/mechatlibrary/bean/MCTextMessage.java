// Stand-in for the MeChat customer-chat SDK, which can't be had: a text message to the agent.
package com.mechat.mechatlibrary.bean;

public class MCTextMessage {
	private String content;

	public MCTextMessage(String content) {
		this.content = content;
	}

	public String getContent() {
		return content;
	}
}
