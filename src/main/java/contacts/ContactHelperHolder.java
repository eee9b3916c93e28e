/*
 * Holds the single ContactHelper instance, which is created when this class is first loaded.
 */
package contacts;

public abstract class ContactHelperHolder {
    public static final ContactHelper INSTANCE = new ContactHelper();
}
