package branotia;

/**
 * The error a 2FA server call answered: error and sub-error code with their messages.
 */
public class ErrorInfo extends SessionEvent {
    public int errorCode;
    public int subErrorCode;
    public String subErrorMessage;

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getSubErrorCode() {
        return subErrorCode;
    }

    public void setSubErrorCode(int subErrorCode) {
        this.subErrorCode = subErrorCode;
    }

    public void setSubErrorMessage(String subErrorMessage) {
        this.subErrorMessage = subErrorMessage;
    }
}
