/*
 * Routes each key and entry pair to one of the controller's destroy methods, chosen by the kind
 * fixed at construction. Kind 0 calls destroySubscriber and kind 1 calls destroyCaster. Kind 2, or
 * any other value, calls destroyBleAdapter. Because it implements BiConsumer, it can be handed to
 * a map's forEach.
 */
package mcf;

import alarm.CallbackEntry;

import java.util.function.BiConsumer;

public final class HandoverDispatcher implements BiConsumer<Integer, CallbackEntry> {

    public final int kind;
    public final McfMainController owner;

    public HandoverDispatcher(McfMainController owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void accept(Integer key, CallbackEntry entry) {
        switch (kind) {
            case KIND_SUBSCRIBER:
                owner.destroySubscriber(key, entry);
                break;
            case KIND_CASTER:
                owner.destroyCaster(key, entry);
                break;
            case KIND_BLE_ADAPTER:
            // Unknown kind values are not ignored; they are handled the same as KIND_BLE_ADAPTER.
            default:
                owner.destroyBleAdapter(key, entry);
                break;
        }
    }

    public static final int KIND_SUBSCRIBER = 0;
    public static final int KIND_CASTER = 1;
    public static final int KIND_BLE_ADAPTER = 2;
}
