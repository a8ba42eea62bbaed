// Stand-in for Google Play services Drive metadata change set: the title and MIME type to store with a file.
package com.google.android.gms.drive;

import java.util.Properties;

public final class MetadataChangeSet {
	public static class Builder {
		String title;
		String mimeType;

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMimeType(String mimeType) {
			this.mimeType = mimeType;
			return this;
		}

		public MetadataChangeSet build() {
			return new MetadataChangeSet(title, mimeType);
		}
	}

	final String title;
	final String mimeType;

	MetadataChangeSet(String title, String mimeType) {
		this.title = title;
		this.mimeType = mimeType;
	}

	void applyTo(Properties p) {
		if (title != null) p.setProperty("title", title);
		if (mimeType != null) p.setProperty("mimeType", mimeType);
	}
}
