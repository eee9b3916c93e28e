/*
 * One scan_request row: package name, request id, and the request stored as JSON text.
 * parseRequest turns the JSON into a BleScanRequest on first use and caches it. getKey joins
 * package and id, and equality and hashing look only at the JSON text.
 */
package data.request;

import androidx.fragment.app.k_2;

import java.util.ArrayList;

import app.ble3.BleScanFilter;
import app.ble3.BleScanSettings;

import ble.core.BleMessage;

import blescan.BleScanRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import logging.Logger;

public final class ScanRequestEntity {
    public String packageName;
    public int requestId;
    public String requestJson;
    /**
     * Set by the first successful parseRequest. It stays null after a parse failure, so the next
     * call parses again.
     */
    public BleScanRequest cachedRequest;

    public final BleScanRequest parseRequest() {
        if (cachedRequest == null) {
            String json = requestJson;
            int version = BleScanRequest.NONE;

            ArrayList onFilters = new ArrayList();
            ArrayList offFilters = new ArrayList();
            BleScanRequest req = null;
            BleScanSettings settings = null;

            try {
                JSONObject obj = new JSONObject(json);
                // packageName and requestId are required. If either is missing, getString or
                // getInt throws JSONException, the error is logged, and null is returned.
                String pkgName = obj.getString("packageName");
                int reqId = obj.getInt("requestId");

                // The filter arrays are optional, and a missing key leaves an empty list. Entries
                // for which fromJsonString returns null are skipped, so three entries with one
                // unreadable give two filters.
                if (obj.has("bleScanOnFilter")) {
                    JSONArray onArr = obj.getJSONArray("bleScanOnFilter");
                    for (int i = 0; i < onArr.length(); i++) {
                        BleScanFilter filter = BleScanFilter.fromJsonString(onArr.getString(i));
                        if (filter != null) {
                            onFilters.add(filter);
                        }
                    }
                }

                if (obj.has("bleScanOffFilter")) {
                    JSONArray offArr = obj.getJSONArray("bleScanOffFilter");
                    for (int i = 0; i < offArr.length(); i++) {
                        BleScanFilter filter = BleScanFilter.fromJsonString(offArr.getString(i));
                        if (filter != null) {
                            offFilters.add(filter);
                        }
                    }
                }

                // scanSettings and scanAction are optional; when absent, the request gets null for
                // them.
                if (obj.has("scanSettings")) {
                    settings = BleScanSettings.fromJsonString(obj.getString("scanSettings"));
                }

                BleMessage results = null;
                if (obj.has("scanAction")) {
                    results = BleMessage.fromJson(obj.getString("scanAction"));
                }

                // The request takes its package name and id from the JSON, not from this entity's
                // column fields.
                req = new BleScanRequest(pkgName, reqId, onFilters, offFilters, settings, results);
            } catch (JSONException e) {
                Logger.logError("BleScanRequest", "fromJsonString - ", e.getMessage());
            }
            cachedRequest = req;
        }
        return cachedRequest;
    }

    public final String getKey() {
        // With packageName null and requestId 7, this returns "null/7".
        return packageName + "/" + requestId;
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof ScanRequestEntity)) {
            return false;
        }
        // Two entities with the same JSON are equal even when packageName or requestId differ.
        // hashCode uses the same field, so the equals and hashCode contract holds.
        return requestJson.equals(((ScanRequestEntity) other).requestJson);
    }

    @Override
    public final int hashCode() {
        return requestJson.hashCode();
    }

    @Override
    public final String toString() {
        // The full request JSON is only shown when debug logging is on.
        if (Logger.logEnabled) {
            return k_2.a(new StringBuilder("ScanRequestEntity {"), requestJson, "}");
        }
        return "ScanRequestEntity {" + getKey() + "}";
    }
}
