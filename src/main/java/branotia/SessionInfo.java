package branotia;

public class SessionInfo {
    public AuthAction primary;
    public ErrorCode secondary;
    public String value;
    public String name;

    public SessionInfo(AuthAction primary, ErrorCode secondary, String value) {
        this.primary = primary;
        this.secondary = secondary;
        this.value = value;
    }

    public SessionInfo(AuthAction primary, String secondary, String value) {
        this.primary = primary;
        this.name = secondary;
        this.value = value;
    }

    public AuthAction getPrimary() {
        return primary;
    }

    public ErrorCode getSecondary() {
        return secondary;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
