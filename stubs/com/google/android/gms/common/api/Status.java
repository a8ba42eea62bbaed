// Stand-in for Google Play services' call status: status code 0 means success.
package com.google.android.gms.common.api;

public final class Status {
	final int statusCode;

	public Status(int statusCode) {
		this.statusCode = statusCode;
	}

	public boolean isSuccess() {
		return statusCode == 0;
	}
}
