package branotia;

/**
 * Callback that receives a message code with its data and returns a result.
 */
public interface ResultListener2 {

	Object onResult(int message, Object data);
}
