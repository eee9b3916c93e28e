package app.availability;

/** The minimum remote-services version the clients ask for. */
public final class ConnectionOwner {
    public static final int id = 203400000;

    private ConnectionOwner() {
    }
}
