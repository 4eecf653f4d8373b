package branotia;

/**
 * Result of a 2FA server call. kind: 0 ok, 1 API error (error holds it, or errorCode a local
 * error), 2 / 3 HTTP error, 4 JSON error, 5 IO error. value: the parsed answer.
 */
public class ValueHolder {
    public int kind;
    public int errorCode;
    public int responseCode;
    public Object value;
    public ErrorInfo error;

    public ValueHolder(int kind) {
        this.kind = kind;
    }

    public ValueHolder(int kind, int errorCode) {
        this.kind = kind;
        this.errorCode = errorCode;
    }

    public int getKind() {
        return kind;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public ErrorInfo getError() {
        return error;
    }

    public void setError(ErrorInfo error) {
        this.error = error;
    }

    /** The HTTP status the server answered with. */
    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }
}
