/*
 * Stand-in for the analytics SDK's Tracker, which no registry here serves. It holds only the
 * members the app calls and sends nothing anywhere.
 */
package com.google.analytics.tracking.android;

public class Tracker {
	public void setSampleRate(double sampleRate) {
	}

	public void setCampaign(String campaign) {
	}

	public void setReferrer(String referrer) {
	}
}
