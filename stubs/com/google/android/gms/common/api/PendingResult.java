// Stand-in for Google Play services' pending result: the stand-in services finish their work at once, so the result is already here.
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

public class PendingResult<R> {
	final R result;

	public PendingResult(R result) {
		this.result = result;
	}

	public void setResultCallback(ResultCallback<? super R> callback) {
		callback.onResult(result);
	}

	public R await(long time, TimeUnit unit) {
		return result;
	}
}
