// Stand-in for Google Play services Drive metadata buffer: a list of the files a query found.
package com.google.android.gms.drive;

import java.util.List;

public final class MetadataBuffer {
	final List<Metadata> items;

	MetadataBuffer(List<Metadata> items) {
		this.items = items;
	}

	public int getCount() {
		return items.size();
	}

	public Metadata get(int index) {
		return items.get(index);
	}

	public void release() {
	}
}
