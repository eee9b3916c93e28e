/*
 * Holds the one shared CallbackTimer, created when this class loads.
 */
package alarm;

public abstract class TimerHolder {
    public static final CallbackTimer INSTANCE = new CallbackTimer();
}
