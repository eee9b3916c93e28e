/*
 * Unpacks advertising data from a Bundle and formats it for logs. The constructor reads service
 * id, target address, access permission and timeout, decodes the Base64 byte contents into
 * byteData and parses the text contents into json. toString always shows the id in hex, the access
 * value and the timeout. The full address, raw bytes and JSON text appear only when
 * Logger.logEnabled is set.
 */
package dallefen;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import android.util.Base64;

import logging.Logger;

public final class AdvertiseData2
{
    public final int accessPermission;
    public final String contents;
    public final String deviceAddress;
    public final String byteContents;
    public JSONObject json;
    public byte[] byteData;
    public final int serviceId;
    public final int timeout;

    public AdvertiseData2(Bundle bundle)
    {
        serviceId = bundle.getInt("serviceID", 0);
        deviceAddress = bundle.getString("deviceAddr", null);
        byteContents = bundle.getString("byteContents", null);
        // byteData stays null when the key is absent.
        if (byteContents != null)
            byteData = Base64.decode(byteContents, Base64.DEFAULT);
        contents = bundle.getString("contents", null);
        // A null or empty string skips parsing and leaves json null.
        if (contents != null && contents.length() > 0)
        {
            try
            {
                json = new JSONObject(contents);
            }
            catch (JSONException ex)
            {
                // Malformed JSON is only logged; json stays null and construction goes on.
                Logger.log("McfAdvertiseData", "getKeyJsonContents ", ex.getMessage());
            }
        }
        accessPermission = bundle.getInt("advAccessPermission", 0);
        timeout = bundle.getInt("timeout", 0);
    }

    public final String toString()
    {
        String s = deviceAddress;

        if (deviceAddress != null) {
            // With logging off, an address longer than 16 characters is cut to "($m)" plus
            // characters 12 to 16, e.g. "AA:BB:CC:DD:EE:FF" gives "($m)EE:FF"; a shorter address
            // is left out.
            if(!Logger.logEnabled) {
                if(deviceAddress.length() > 16) {
                    s = "(" + "$m" + ")" + deviceAddress.substring(12, 17);
                }
                else {
                    s = null;
                }
            }
        } else {
            s = null;
        }
            // The id is printed in hex, e.g. service id 26 shows as "0x1a".
            StringBuilder mbbs = new StringBuilder().append("{id=0x" +
                    Integer.toHexString(serviceId) +
                    (s != null ? ", target='" + s + '\'' : ""));
            String byteBlock;
            String jsonBlock;
            if(Logger.logEnabled && byteContents != null) {
                byteBlock = ", byte='" + byteContents + "'";
            } else {
                byteBlock = "";
            }

            StringBuilder mbbs2 = mbbs.append(byteBlock);

            if(Logger.logEnabled && contents != null) {
                jsonBlock = ", json='" + contents + "'";
            } else {
                jsonBlock = "";
            }

            return mbbs2.append(jsonBlock)
                    .append(", access=").append(accessPermission)
                    .append(", timeout=").append(timeout)
                    .append('}')
                    .toString();
}
}
