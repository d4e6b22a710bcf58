// Stand-in for the ads SDK's ad request. With no ad service here, nothing reads what it holds.
package com.google.android.gms.ads;

public class AdRequest {
	public static class Builder {
		/**
		 * Drops deviceId; the SDK keeps it as a test device.
		 */
		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
