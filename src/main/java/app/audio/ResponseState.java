/*
 * Mutable playback record for one response, stored in the engine's responses map and updated by
 * the playback loop under the engine lock.
 */
package app.audio;

public final class ResponseState {
    public boolean finished;
    public final String responseId;
    public int playedSamples = 0;
    public int pendingBytes = 0;
    public boolean started = false;

    public ResponseState(String responseId) {
        this.responseId = responseId;
    }
}
