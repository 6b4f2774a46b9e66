/*
 * Filters ledger JSON arrays and returns them newest first. ordered drops ADJUSTMENT rows and
 * compares times cut to 19 characters. orderedTrades keeps only FILLED rows and compares full time
 * strings through DISPLAY_ORDER. Entries that are not objects are skipped, and equal times fall
 * back to the id. All comparisons are on strings, so times sort correctly only when they share one
 * fixed-width format.
 */
package com.alvitec.futures.demo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RollbackLedgerRows {
    private static final Comparator<JSONObject> DISPLAY_ORDER = new Comparator<JSONObject>() {
        @Override public int compare(JSONObject left, JSONObject right) {
            // Comparing right to left gives descending order. Ids are compared as text, so "9"
            // sorts ahead of "10".
            int byTime = time(right).compareTo(time(left));
            return byTime == 0 ? right.optString("id").compareTo(left.optString("id")) : byTime;
        }
    };

    public static JSONArray ordered(JSONArray ledger) {
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; i < ledger.length(); i++) {
            JSONObject row = ledger.optJSONObject(i);
            if (row != null && !"ADJUSTMENT".equals(row.optString("type"))) rows.add(row);
        }
        Collections.sort(rows, new Comparator<JSONObject>() {
            @Override public int compare(JSONObject left, JSONObject right) {
                // Because of the truncation, rows that differ only after the seconds (fractions or
                // a zone suffix) tie and are ordered by id.
                int byTime = ledgerTime(right).compareTo(ledgerTime(left));
                return byTime == 0 ? right.optString("id").compareTo(left.optString("id")) : byTime;
            }
        });
        JSONArray result = new JSONArray();
        for (JSONObject row : rows) result.put(row);
        return result;
    }

    static JSONArray orderedTrades(JSONArray ledger) {
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; i < ledger.length(); i++) {
            JSONObject row = ledger.optJSONObject(i);
            if (row != null && "FILLED".equals(row.optString("status"))) rows.add(row);
        }
        Collections.sort(rows, DISPLAY_ORDER);
        JSONArray result = new JSONArray();
        for (JSONObject row : rows) result.put(row);
        return result;
    }

    static String ledgerTime(JSONObject row) {
        String value = time(row);
        // A 23-character value with milliseconds is cut to 19, the length of a "yyyy-MM-dd
        // HH:mm:ss" pattern. Shorter values are kept whole.
        return value.length() > 19 ? value.substring(0, 19) : value;
    }

    private static String time(JSONObject row) {
        // displayTime is preferred, and createTime is the fallback when it is blank.
        String time = row.optString("displayTime", "").trim();
        // A JSON null comes back from optString as the text "null".
        if (time.isEmpty() || "null".equalsIgnoreCase(time)) time = row.optString("createTime", "");
        // Replacing the ISO "T" separator with a space lets both notations compare equally.
        return time.replace('T', ' ');
    }
}
