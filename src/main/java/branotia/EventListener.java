package branotia;

/**
 * Receives events from a view or fragment; the payload's meaning
 * depends on the event type.
 */

public interface EventListener {
	public Object onEvent(int eventType, Object extra)	;

}
