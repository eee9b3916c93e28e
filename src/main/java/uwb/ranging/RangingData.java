/*
 * Unpacks a ranging request from a Bundle into fields, with a default for every absent key, and
 * renders a compact summary for logs. Authentication payloads arrive as Base64 strings and are
 * decoded once, in the constructor.
 */
package uwb.ranging;

import app.ble.BleHelpers;
import app.debug.Base64Codec;

import android.os.Bundle;

import java.util.ArrayList;

public final class RangingData {
    public final int serviceId;
    public final int antennaPairSelection;
    public final int authType;
    /**
     * Stays null when rangingAuthPayload is absent or empty; otherwise it holds one decoded entry
     * per string, in order.
     */
    public ArrayList authPayloads;
    public final boolean needSubscribersRanging;
    public final boolean needScreenOffRanging;
    public final ArrayList targetDevices;
    public final boolean enableDualAoa;
    public final int rangingInterval;
    public final int maxRrRetry;
    public final int dataEncryptionType;
    public final int deviceRole;
    public final int deviceType;

    /**
     * Absent keys fall back to 0 for most ints, 1 for antennaPairSelection, -1 for deviceRole and
     * deviceType, and false for booleans.
     */
    public RangingData(final Bundle bundle) {
        serviceId = bundle.getInt("serviceID", 0);
        antennaPairSelection = bundle.getInt("antennaPairSelection", 1);
        authType = bundle.getInt("rangingAuth", 0);
        final ArrayList<String> payloads = bundle.getStringArrayList("rangingAuthPayload");
        if (payloads != null && !payloads.isEmpty()) {
            authPayloads = new ArrayList<>();
            for (final String payload : payloads) {
                authPayloads.add(Base64Codec.decode(payload));
            }
        }
        needSubscribersRanging = bundle.getBoolean("subDevRanging", false);
        needScreenOffRanging = bundle.getBoolean("screenOffScan", false);
        // Taken straight from the Bundle with no empty-list handling, so it is null when
        // rangingTarget is missing.
        targetDevices = bundle.getStringArrayList("rangingTarget");
        enableDualAoa = bundle.getBoolean("enableDualAoa", false);
        rangingInterval = bundle.getInt("rangingInterval", 0);
        maxRrRetry = bundle.getInt("maxRrRetry", 0);
        dataEncryptionType = bundle.getInt("useAppEncrypt", 0);
        deviceRole = bundle.getInt("deviceRole", -1);
        deviceType = bundle.getInt("deviceType", -1);
    }

    @Override
    public final String toString() {
        // The helper writes the service ID after the 0x prefix and is also handed the next label.
        // Payloads and targets are shown as counts, 0 when null, rather than their contents.
        final StringBuilder builder = new StringBuilder("McfUWBRangingData{bleSID=0x");
        BleHelpers.appendHexAndText(serviceId, builder, ", antennaPairSelection=");
        return builder.append(antennaPairSelection)
                .append(", authType=").append(authType)
                .append(", authPayloads=").append(authPayloads == null ? 0 : authPayloads.size())
                .append(", needSubscribersRanging=").append(needSubscribersRanging)
                .append(", needScreenOffRanging=").append(needScreenOffRanging)
                .append(", targetDevices=").append(targetDevices == null ? 0 : targetDevices.size())
                .append(", enableDualAoa=").append(enableDualAoa)
                .append(", rangingInterval=").append(rangingInterval)
                .append(", maxRrRetry=").append(maxRrRetry)
                .append(", dataEncryptionType=").append(dataEncryptionType)
                .append(", deviceRole=").append(deviceRole)
                .append(", deviceType=").append(deviceType)
                .append("}").toString();
    }
}
