package branotia;

import java.io.Serializable;

/**
 * An event of a session request (the outcome an init or API call ends with), with its message.
 */
public class SessionEvent implements Serializable {
    public String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
