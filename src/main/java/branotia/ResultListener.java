/*
 * Callback interface that receives an integer result code along with a payload typed only as
 * Object.
 */
package branotia;

public interface ResultListener {
    void onResult(int code, Object data);
}
