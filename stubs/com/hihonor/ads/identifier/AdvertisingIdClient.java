/*
 * Stand-in for Honor's advertising-id client (an ad service, not rebuilt): it answers as a device
 * without that service, by throwing.
 */
package com.hihonor.ads.identifier;

import android.content.Context;

import java.io.IOException;

public class AdvertisingIdClient {
    public static final class Info {
        public String id;
        public boolean isLimit;
    }

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        throw new IOException("Advertising-id service not found");
    }
}
