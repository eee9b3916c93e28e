/*
 * Turns preset or custom advertise settings into legacy-mode advertising parameters.
 * buildAdvertisingParams maps the interval and power codes to concrete values and passes them to
 * createParameters. createParameters builds the legacy builder and falls back to clamped values if
 * the platform rejects them.
 */
package app.ble.advertise;

import advertise.BleAdvertiser;

import app.callback.LogMessageSupplier;

import app.ble3.BleAdvertiseSettings;

import android.bluetooth.le.AdvertisingSetParameters;

import logging.Logger;

public final class LegacyAdvertiser extends BleAdvertiser
{
    @Override
    public final AdvertisingSetParameters.Builder createParameters(int advInterval, int txPower)
    {
        AdvertisingSetParameters.Builder builder = new AdvertisingSetParameters.Builder();
        try
        {
            builder.setLegacyMode(true)
                    .setInterval(advInterval)
                    .setTxPowerLevel(txPower);
        }
        catch (IllegalArgumentException e)
        {
            Logger.w(tag, "getBaseAdvParam", e.getMessage());
            // The platform setters throw IllegalArgumentException on out-of-range values, so a
            // fresh builder is started with the interval raised to at least 160 and the power
            // capped at 1.
            builder = new AdvertisingSetParameters.Builder();
            builder.setLegacyMode(true)
                    .setInterval(Math.max(advInterval, 160))
                    .setTxPowerLevel(Math.min(txPower, 1));
        }
        return builder;
    }

    public final AdvertisingSetParameters buildAdvertisingParams(BleAdvertiseSettings settings, boolean isConnectable,
                                                                 boolean isScannable)
    {
        // Preset code 0 gives 104, code 2 gives 1584, and any other code, including 1, gives 240.
        int advInterval = switch (settings.interval)
        {
            case 0 -> 104;
            case 2 -> 1584;
            default -> 240;
        };
        int advTxPower;
        int customTxPower = settings.customTxPower;
        // a custom TX power of -50 or more overrides the preset level
        if (customTxPower < -50)
        {
            advTxPower = switch (settings.txPower)
            {
                case 0 -> -21;
                case 1 -> -15;
                case 3 -> 1;
                default -> -7;
            };
        }
        else
        {
            // Custom power is capped at 12, so 20 becomes 12 while -50 stays -50.
            advTxPower = Math.min(customTxPower, 12);
            Logger.d(tag, "getAdvParam", new LogMessageSupplier(advTxPower, 25));
        }
        return createParameters(advInterval, advTxPower).setConnectable(isConnectable).setScannable(isScannable).build();
    }

    public LegacyAdvertiser(String tagText)
    {
        super(tagText);
    }
}
