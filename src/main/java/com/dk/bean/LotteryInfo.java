package com.dk.bean;

/**
 * One scratch card: the text under the cover and how much of the cover is scratched away (0..1).
 */
public class LotteryInfo {
	private String text;
	// Written by the counting thread, read on the UI thread.
	private volatile double scratchPercentage;

	public LotteryInfo(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public double getScratchPercentage() {
		return scratchPercentage;
	}

	public void setScratchPercentage(double scratchPercentage) {
		this.scratchPercentage = scratchPercentage;
	}
}
