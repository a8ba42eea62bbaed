// Stand-in for Google Play services' API handle: names a service that a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api {
	final String name;

	public Api(String name) {
		this.name = name;
	}
}
