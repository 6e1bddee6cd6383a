package bridge;

/** A function the loaded module does not have. */
public final class UnsupportedException extends Exception {
    public UnsupportedException(String message) {
        super(message);
    }
}
