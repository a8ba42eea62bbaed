// Stand-in for Google Play services Drive contents: the stored bytes read at open, and a buffer that commit writes back to the local store.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;

public final class DriveContents {
	final DriveId id;
	byte[] data = new byte[0];
	final ByteArrayOutputStream out = new ByteArrayOutputStream();

	/** id is null for new contents not yet given to DriveFolder.createFile. */
	DriveContents(DriveId id) {
		this.id = id;
	}

	public InputStream getInputStream() {
		return new ByteArrayInputStream(data);
	}

	public OutputStream getOutputStream() {
		return out;
	}

	public PendingResult<Status> commit(GoogleApiClient client, MetadataChangeSet changeSet) {
		try {
			store(id, out.toByteArray(), changeSet, Metadata.read(id));
			return new PendingResult<Status>(new Status(0));
		} catch (IOException e) {
			return new PendingResult<Status>(new Status(1));
		}
	}

	public void discard(GoogleApiClient client) {
		data = new byte[0];
		out.reset();
	}

	/** Writes the content and the metadata, stamped with the time of writing. */
	static void store(DriveId id, byte[] bytes, MetadataChangeSet changeSet, Properties p) throws IOException {
		Files.write(id.content.toPath(), bytes);
		if (changeSet != null) changeSet.applyTo(p);
		p.setProperty("modified", Long.toString(System.currentTimeMillis()));
		Metadata.write(id, p);
	}
}
