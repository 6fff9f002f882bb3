/*
 * Static argument checks for channel calls. Each returns the cleaned value or throws
 * ChannelException with a fixed code. The class also holds two constant sets of AudioDeviceInfo
 * types: the built-in ones and the wired outputs.
 */
package app.audio;

import java.util.Set;

import kotlin.collections.SetsKt;
import kotlin.text.StringsKt;

public abstract class RequestValidation {

    public static final Set builtInDeviceTypes = SetsKt.setOf(new Integer[]{0, 1, 2, 24, 15, 18, 25, 21, 20, 14, 16, 17});
    public static final Set wiredOutputDeviceTypes = SetsKt.setOf(new Integer[]{3, 4, 22});

    public static String validateLeaseId(String str) throws ChannelException {
        // Null counts as empty, so null, "" and "   " all throw, while "  a " returns "a".
        String string = str != null ? StringsKt.trim(str).toString() : null;
        if (string == null) {
            string = "";
        }
        if (string.length() != 0) {
            return string;
        }
        throw new ChannelException("invalid_arguments", "clientLeaseId must not be blank.", false);
    }

    public static void checkGeneration(Long requested, long activeGeneration) throws ChannelException {
        // Positivity is checked first. Requested 5 against active 6 gives stale_generation; 0 or a
        // negative value gives invalid_generation.
        if (requested > 0) {
            if (requested != activeGeneration) {
                throw new ChannelException("stale_generation", "The request does not belong to the active audio generation.", false);
            }
            return;
        }
        throw new ChannelException("invalid_generation", "generation must be a positive integer.", false);
    }

    /**
     * Applies the same trim-and-check rule as validateLeaseId, but fails with invalid_response_id.
     */
    public static String validateResponseId(String str) throws ChannelException {
        String string = str != null ? StringsKt.trim(str).toString() : null;
        if (string == null) {
            string = "";
        }
        if (string.length() != 0) {
            return string;
        }
        throw new ChannelException("invalid_response_id", "responseId must not be empty.", false);
    }
}
