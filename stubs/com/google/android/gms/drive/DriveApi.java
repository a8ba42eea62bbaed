// Stand-in for Google Play services Drive API: one folder on the device, <filesDir>/drive, holding <n> (content) and <n>.meta (properties: title, mimeType, trashed, modified) per file.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.query.Query;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DriveApi {
	public static class DriveContentsResult {
		final Status status;
		final DriveContents contents;

		DriveContentsResult(Status status, DriveContents contents) {
			this.status = status;
			this.contents = contents;
		}

		public Status getStatus() {
			return status;
		}

		public DriveContents getDriveContents() {
			return contents;
		}
	}

	public static class MetadataBufferResult {
		final Status status;
		final MetadataBuffer buffer;

		MetadataBufferResult(Status status, MetadataBuffer buffer) {
			this.status = status;
			this.buffer = buffer;
		}

		public Status getStatus() {
			return status;
		}

		public MetadataBuffer getMetadataBuffer() {
			return buffer;
		}
	}

	DriveApi() {
	}

	static File folder(GoogleApiClient client) {
		File f = new File(client.getContext().getFilesDir(), "drive");
		f.mkdirs();
		return f;
	}

	/** Stored file numbers in creation order. */
	static List<Integer> numbers(File folder) {
		List<Integer> n = new ArrayList<Integer>();
		for (String name : folder.list())
			if (name.endsWith(".meta")) n.add(Integer.valueOf(name.substring(0, name.length() - 5)));
		Integer[] a = n.toArray(new Integer[0]);
		Arrays.sort(a);
		return Arrays.asList(a);
	}

	public DriveFile getFile(GoogleApiClient client, DriveId id) {
		return new DriveFile(id);
	}

	public DriveFolder getRootFolder(GoogleApiClient client) {
		return new DriveFolder(folder(client));
	}

	public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
		return new PendingResult<DriveContentsResult>(new DriveContentsResult(new Status(0), new DriveContents(null)));
	}

	/** Every file in the folder that is not trashed; the only query the app makes is the empty one. */
	public PendingResult<MetadataBufferResult> query(GoogleApiClient client, Query query) {
		// The Query argument is never read, whereas the real Drive API filters its results by the
		// query's conditions.
		File folder = folder(client);
		List<Metadata> found = new ArrayList<Metadata>();
		Status status = new Status(0);
		try {
			for (Integer n : numbers(folder)) {
				Metadata m = new Metadata(new DriveId(new File(folder, n.toString())));
				if (!m.isTrashed()) found.add(m);
			}
		} catch (java.io.IOException e) {
			status = new Status(1);
		}
		return new PendingResult<MetadataBufferResult>(new MetadataBufferResult(status, new MetadataBuffer(found)));
	}
}
