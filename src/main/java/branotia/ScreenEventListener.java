package branotia;

/**
 * Callback that receives a message code with its data and returns a result.
 */
public interface ScreenEventListener {

	Object onResult(int message, Object data);
}
