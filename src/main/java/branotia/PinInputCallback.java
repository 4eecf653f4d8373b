package branotia;

/**
 * Told of each digit typed into (or deleted from) a single-digit PIN field.
 */
public interface PinInputCallback {
    void onPinChanged(int index, char c, boolean lastField);
}
