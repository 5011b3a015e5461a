/*
 * A key and value pair that fetchString appends to a query string.
 */
package com.evrotro.app.modules.firmware.net;

public class RequestParam {
	private String key;
	private String value;

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
