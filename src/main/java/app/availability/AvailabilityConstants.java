package app.availability;

/** Result code of a successful availability check. */
public final class AvailabilityConstants {
    public static final int code = 0;

    private AvailabilityConstants() {
    }
}
