package branotia;

public interface EventListener2 {
    Object dispatchEvent(int eventId, Object data);
}
