/*
 * Keeps a sorted list of a snapshot's contracts plus lookups of contract rows by symbol and of
 * position rows by symbol and direction, rebuilt only when a different snapshot object arrives.
 * The lookup methods first call contracts() so the cached state matches the snapshot they are
 * given. The static positionStructure() is separate and reads no cached state.
 */
package com.alvitec.futures.demo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Snapshot index: sorted contracts plus lookups by symbol and by position identity. */
final class SnapshotIndex {
    /**
     * Snapshot the cached state belongs to, compared by reference only, so an equal but distinct
     * object forces a rebuild.
     */
    private JSONObject owner;
    /**
     * Starts empty, so a first call with a null snapshot returns this empty array.
     */
    private JSONArray ordered = new JSONArray();
    private final Map<String, JSONObject> quotes = new HashMap<>();
    /**
     * Keyed by symbol and direction joined with a colon, e.g. symbol X and direction Y give "X:Y".
     */
    private final Map<String, JSONObject> positions = new HashMap<>();

    /** Rebuilds only for a different snapshot; the same snapshot reuses the indexed arrays. */
    JSONArray contracts(JSONObject snapshot, Comparator<JSONObject> comparator) {
        // On a cache hit the comparator is not used, so passing a different comparator with the
        // same snapshot returns the previous order.
        if (owner == snapshot)
            return ordered;
        quotes.clear();
        positions.clear();
        List<JSONObject> sorted = new ArrayList<>();
        JSONArray contracts = snapshot == null ? null : snapshot.optJSONArray("contracts");
        if (contracts != null)
            for (int i = 0; i < contracts.length(); i++) {
                JSONObject row = contracts.optJSONObject(i);
                if (row != null) {
                    sorted.add(row);
                    // A later row with the same symbol replaces the earlier one here, but both
                    // rows stay in the sorted list.
                    quotes.put(row.optString("symbol"), row);
                }
            }
        Collections.sort(sorted, comparator);
        // A new array is built instead of clearing the old one, so an array returned by an earlier
        // call keeps its contents.
        ordered = new JSONArray();
        for (JSONObject row : sorted)
            ordered.put(row);
        JSONArray positionArray = snapshot == null ? null : snapshot.optJSONArray("positions");
        if (positionArray != null)
            for (int i = 0; i < positionArray.length(); i++) {
                JSONObject row = positionArray.optJSONObject(i);
                if (row != null)
                    positions.put(row.optString("symbol") + ":" + row.optString("direction"), row);
            }
        // Set only after every step succeeds, so the next call with this snapshot takes the early
        // return.
        owner = snapshot;
        return ordered;
    }

    /**
     * Never returns null: an unknown symbol yields a new empty object that is not stored in the
     * index.
     */
    JSONObject quote(JSONObject snapshot, String symbol, Comparator<JSONObject> comparator) {
        contracts(snapshot, comparator);
        JSONObject quote = quotes.get(symbol);
        return quote == null ? new JSONObject() : quote;
    }

    /**
     * Identity uses the same symbol:direction form as the positions map; a miss gives a new empty
     * object.
     */
    JSONObject position(JSONObject snapshot, String identity, Comparator<JSONObject> comparator) {
        contracts(snapshot, comparator);
        JSONObject position = positions.get(identity);
        return position == null ? new JSONObject() : position;
    }

    /** Serializes the positions without the live quote fields lastPrice and floatingProfit. */
    static String positionStructure(JSONArray positionArray) {
        JSONArray structure = new JSONArray();
        if (positionArray != null)
            for (int i = 0; i < positionArray.length(); i++) {
                JSONObject source = positionArray.optJSONObject(i);
                if (source == null)
                    continue;
                try {
                    // Copied through its string form so the removals below leave the snapshot's
                    // row unchanged.
                    JSONObject value = new JSONObject(source.toString());
                    value.remove("lastPrice");
                    value.remove("floatingProfit");
                    structure.put(value);
                } catch (JSONException exception) {
                    throw new IllegalStateException(exception);
                }
            }
        // A null or empty input yields an empty JSON array string; null entries are skipped.
        return structure.toString();
    }
}
