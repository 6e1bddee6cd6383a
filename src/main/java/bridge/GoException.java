package bridge;

/** An error that the Go side returned. */
public final class GoException extends Exception {
    public GoException(String message) {
        super(message);
    }
}
