// Stand-in for Google Play services Drive metadata: read from the file's .meta properties in the local store.
package com.google.android.gms.drive;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Properties;

public final class Metadata {
	final DriveId id;
	final Properties properties;

	Metadata(DriveId id) throws IOException {
		this.id = id;
		this.properties = read(id);
	}

	static Properties read(DriveId id) throws IOException {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(id.meta)) {
			p.load(in);
		}
		return p;
	}

	static void write(DriveId id, Properties p) throws IOException {
		try (OutputStream out = new FileOutputStream(id.meta)) {
			p.store(out, null);
		}
	}

	public boolean isTrashed() {
		return Boolean.parseBoolean(properties.getProperty("trashed"));
	}

	public boolean isDataValid() {
		// Always true here, even after the buffer is released, unlike the real class.
		return true;
	}

	public String getTitle() {
		return properties.getProperty("title");
	}

	public Date getModifiedDate() {
		return new Date(Long.parseLong(properties.getProperty("modified")));
	}

	public DriveId getDriveId() {
		return id;
	}
}
