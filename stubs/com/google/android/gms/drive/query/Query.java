// Stand-in for Google Play services Drive query: only the empty query (every file) exists.
package com.google.android.gms.drive.query;

public final class Query {
	public static class Builder {
		public Query build() {
			return new Query();
		}
	}

	Query() {
	}
}
