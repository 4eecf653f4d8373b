/*
 * Carries the outcome of an authentication step: an action plus either an error code or an auth
 * id, along with a message.
 */
package branotia;

public class SessionInfo {
    public AuthAction action;
    public ErrorCode errorCode;
    public String message;
    public String authId;

    /**
     * Leaves authId null, while the other constructor leaves errorCode null.
     */
    public SessionInfo(AuthAction action, ErrorCode errorCode, String message) {
        this.action = action;
        this.errorCode = errorCode;
        this.message = message;
    }

    public SessionInfo(AuthAction action, String authId, String message) {
        this.action = action;
        this.authId = authId;
        this.message = message;
    }

    public AuthAction getAction() {
        return action;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public String getAuthId() {
        return authId;
    }
}
