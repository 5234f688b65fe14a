// Stand-in for the LoonAndroid IOC library's HTTP result: the body that BaseGetDataController
// hands to OnDataGetListener (null when no body arrived).
package com.android.pc.ioc.internet;

public class ResponseEntity {
	private final String content;

	public ResponseEntity(String content) {
		this.content = content;
	}

	public String getContentAsString() {
		return content;
	}
}
