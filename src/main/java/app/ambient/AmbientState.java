package app.ambient;

/** Whether the device is at home; found contacts are recorded only while it is. */
public final class AmbientState {
    public static final AmbientState current = new AmbientState();

    public volatile boolean inHome;
}
