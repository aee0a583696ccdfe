// Stand-in for the ads library's request: holds the targeting it is given; nothing is fetched.
package com.google.ads;

import java.util.HashSet;
import java.util.Set;

public class AdRequest {
	public enum Gender {
		FEMALE
	}

	private final Set<String> testDevices = new HashSet<String>();
	private Gender gender;

	public AdRequest() {
	}

	public void addTestDevice(String deviceId) {
		testDevices.add(deviceId);
	}

	public void setGender(Gender gender) {
		this.gender = gender;
	}
}
