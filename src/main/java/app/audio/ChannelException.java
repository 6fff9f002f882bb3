/*
 * Checked exception carrying a string code, a message and a recoverable flag, thrown by the
 * channel argument checks.
 */
package app.audio;

public final class ChannelException extends Exception {
    public final String code;
    public final String message;
    public final boolean recoverable;

    public ChannelException(String code, String message, boolean recoverable) {
        super(message);
        this.code = code;
        this.message = message;
        this.recoverable = recoverable;
    }

    @Override
    public final String getMessage() {
        return this.message;
    }
}
