/*
 * Value object for one piece of PCM to play: its generation, its response id, its bytes, and
 * whether it is the last piece of that response. The playback loop uses these fields to drop stale
 * chunks, charge played bytes to the right response, and finish a response once isFinal is seen.
 */
package app.audio;

import java.util.Arrays;

public final class PlaybackChunk {
    public final long generation;
    public final String responseId;
    public final byte[] pcm;
    public final boolean isFinal;

    public PlaybackChunk(long generation, String responseId, byte[] pcm, boolean isFinal) {
        this.generation = generation;
        this.responseId = responseId;
        this.pcm = pcm;
        this.isFinal = isFinal;
    }

    @Override
    public final boolean equals(Object obj) {
        // Fields are compared in order: generation, responseId, the pcm field through the array's
        // own equals, then isFinal. The first difference returns false.
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PlaybackChunk)) {
            return false;
        }
        PlaybackChunk other = (PlaybackChunk) obj;
        if (this.generation != other.generation) {
            return false;
        }
        Object ownResponseId = this.responseId;
        Object otherResponseId = other.responseId;
        if (ownResponseId == null) {
            if (otherResponseId != null) {
                return false;
            }
        } else if (!ownResponseId.equals(otherResponseId)) {
            return false;
        }
        byte[] ownPcm = this.pcm;
        byte[] otherPcm = other.pcm;
        if (ownPcm == null) {
            if (otherPcm != null) {
                return false;
            }
        } else if (!ownPcm.equals(otherPcm)) {
            return false;
        }
        if (this.isFinal != other.isFinal) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Combines the four fields with the usual multiplier of 31; pcm is hashed by content
        // through Arrays.hashCode.
        int result = Long.hashCode(this.generation) * 31;
        result = (this.responseId.hashCode() + result) * 31;
        result = (Arrays.hashCode(this.pcm) + result) * 31;
        return Boolean.hashCode(this.isFinal) + result;
    }

    @Override
    public final String toString() {
        // Every pcm byte is printed, so a 3200-byte chunk gives a very long string.
        return "PlaybackChunk(generation=" + this.generation + ", responseId=" + this.responseId + ", pcm=" + Arrays.toString(this.pcm) + ", isFinal=" + this.isFinal + ')';
    }
}
