package bridge;

/** A message too short for the field being read. */
public final class DecodeException extends Exception {
    public DecodeException(String message) {
        super(message);
    }
}
