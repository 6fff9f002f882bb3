/*
 * Looks up the device's OAID advertising identifier by a vendor path chosen from the build
 * manufacturer and brand. It returns a map with the lowercased id and a limit-ad-tracking flag, or
 * null. Honor devices try the Honor client, then fall back to the Huawei client. Devices in the
 * Xiaomi family call a system provider class through reflection, and all others use the Huawei
 * client. Every path catches any Throwable and logs only its class name. buildOaidResult
 * normalizes each id and rejects unusable ones.
 */
package app.audio;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.huawei.hms.ads.identifier.AdvertisingIdClient;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.text.StringsKt;

public abstract class OaidProvider {

    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static java.util.Map buildOaidResult(String str, boolean limitAdTracking) {
        // Example: " ABC-12 " becomes "abc-12" and is returned, while "", "0000" or "00-00" give
        // null.
        String normalized = str != null ? StringsKt.trim(str).toString() : null;
        if (normalized != null) {
            normalized = normalized.toLowerCase(Locale.ROOT);
        }
        if (normalized != null && normalized.length() != 0) {
            // An id made only of zeros and dashes means no usable OAID.
            for (int i = 0; i < normalized.length(); i++) {
                char ch = normalized.charAt(i);
                if (ch != '0' && ch != '-') {
                    return MapsKt.mapOf(new Pair("oaid", normalized), new Pair("limitAdTracking", limitAdTracking));
                }
            }
        }
        return null;
    }

    public static java.util.Map getHuaweiOaid(Context context) {
        try {
            AdvertisingIdClient.Info advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            // A null info object yields a null id, so the whole result is null.
            return buildOaidResult(advertisingIdInfo != null ? advertisingIdInfo.getId() : null, advertisingIdInfo != null && advertisingIdInfo.isLimitAdTrackingEnabled());
        } catch (Throwable th) {
            android.util.Log.d("HuaweiOaidChannel", "Huawei OAID unavailable: " + th.getClass().getSimpleName());
            return null;
        }
    }

    public static java.util.Map getOaid(Context context) {
        String rawManufacturer = android.os.Build.MANUFACTURER;
        if (rawManufacturer == null) {
            rawManufacturer = "";
        }
        // Manufacturer and brand are null-safe, trimmed and lowercased with Locale.ROOT, so
        // matching does not depend on the device locale.
        String trimmedManufacturer = StringsKt.trim(rawManufacturer).toString();
        String manufacturer = trimmedManufacturer.toLowerCase(Locale.ROOT);
        CharSequence rawBrand = android.os.Build.BRAND;
        String trimmedBrand = StringsKt.trim(rawBrand != null ? rawBrand : "").toString();
        String brand = trimmedBrand.toLowerCase(Locale.ROOT);
        java.util.Map map = null;
        if (manufacturer.equals("honor") || brand.equals("honor")) {
            try {
                com.hihonor.ads.identifier.AdvertisingIdClient.Info advertisingIdInfo = com.hihonor.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(context);
                map = buildOaidResult(advertisingIdInfo != null ? advertisingIdInfo.id : null, advertisingIdInfo != null && advertisingIdInfo.isLimit);
            } catch (Throwable th) {
                android.util.Log.d("HuaweiOaidChannel", "Honor OAID unavailable: " + th.getClass().getSimpleName());
            }
            // A null Honor result, from an exception or an unusable id, falls through to the
            // Huawei client.
            return map == null ? getHuaweiOaid(context) : map;
        }
        // A match on either manufacturer or brand selects the reflective path.
        if (!SetsKt.setOf(new String[]{"xiaomi", "redmi", "blackshark", "poco"}).contains(manufacturer) && !SetsKt.setOf(new String[]{"xiaomi", "redmi", "blackshark", "poco"}).contains(brand)) {
            return getHuaweiOaid(context);
        }
        try {
            Class<?> cls = Class.forName("com.android.id.impl.IdProviderImpl");
            // The provider is found by name at run time through its no-argument constructor. Where
            // the class is absent, the exception is caught and null is returned. This path always
            // reports limitAdTracking as false.
            Object provider = cls.getDeclaredConstructor().newInstance();
            Method method = cls.getMethod("getOAID", Context.class);
            Object oaid = method.invoke(provider, context);
            return buildOaidResult(oaid instanceof String ? (String) oaid : null, false);
        } catch (Throwable th) {
            android.util.Log.d("HuaweiOaidChannel", "Xiaomi OAID unavailable: " + th.getClass().getSimpleName());
            return null;
        }
    }
}
