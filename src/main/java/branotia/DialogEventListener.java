/*
 * Lets one component pass a numbered event with data to another and optionally get a result back.
 */
package branotia;

public interface DialogEventListener {
    Object dispatchEvent(int eventId, Object data);
}
