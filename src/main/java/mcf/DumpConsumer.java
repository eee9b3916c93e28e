/*
 * Prints a heading and then the chosen manager's device table through println, which uses the
 * table's toString. The caller must pass a SubscriberManager for kind 0 and a CasterManager for
 * any other kind, or the cast throws ClassCastException.
 */
package mcf;

import app.ble.CasterManager;
import app.ble.SubscriberManager;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.function.Consumer;

/**
 * dump()'s part for one manager: kind 0 prints the subscriber's device table, any other kind the
 * caster's.
 */
public final class DumpConsumer implements Consumer {

    public final FileDescriptor fd;
    public final PrintWriter writer;
    public final String[] args;
    public final int kind;

    public DumpConsumer(FileDescriptor fd, PrintWriter writer, String[] args, int kind) {
        this.fd = fd;
        this.writer = writer;
        this.args = args;
        this.kind = kind;
    }

    @Override
    public final void accept(Object manager) {
        // Every kind other than 0, including unexpected values, takes the caster branch.
        switch (kind) {
            case 0:
                writer.println("**  SubscriberManager **");
                writer.println(((SubscriberManager) manager).deviceManager.deviceTable);
                break;
            default:
                writer.println("**  CasterManager **");
                writer.println(((CasterManager) manager).casterBehavior.deviceTable);
                break;
        }
    }
}
