/*
 * Tests the two orderings of RollbackLedgerRows over a JSON array of ledger rows, reading each
 * result back as space-separated ids.
 */
package com.alvitec.futures.demo;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.junit.Test;

public class RollbackLedgerRowsTest {
    private static String ids(JSONArray rows) {
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < rows.length(); i++) ids.append(rows.optJSONObject(i).optString("id")).append(' ');
        return ids.toString().trim();
    }

    @Test public void ordersLedgerAndTradesNewestFirst() throws Exception {
        JSONArray ledger = new JSONArray("[{id:'1',type:'DEPOSIT',status:'FILLED',createTime:'2026-01-01 09:00:00'},"
                + "{id:'2',type:'ADJUSTMENT',status:'FILLED',createTime:'2026-01-03 09:00:00'},"
                + "{id:'3',type:'TRADE',status:'CANCELLED',createTime:'2026-01-02 09:00:00'}, 'text']");
        // ordered is expected to keep rows 3 and 1, newest first, leaving out row 2 and the plain
        // string; orderedTrades keeps 2 and 1 and leaves out cancelled row 3.
        assertEquals("3 1", ids(RollbackLedgerRows.ordered(ledger)));
        assertEquals("2 1", ids(RollbackLedgerRows.orderedTrades(ledger)));
    }

    @Test public void comparesDisplayTimeCutTo19CharactersThenIds() throws Exception {
        JSONArray ledger = new JSONArray("[{id:'1',displayTime:'2026-01-01T09:00:00.900'},"
                + "{id:'2',displayTime:'2026-01-01 09:00:00.100'},"
                + "{id:'3',displayTime:' ',createTime:'2026-01-01 10:00:00'},"
                + "{id:'4',displayTime:null,createTime:'2026-01-01 11:00:00'}]");
        for (int i = 0; i < ledger.length(); i++) ledger.getJSONObject(i).put("status", "FILLED");
        // Rows 3 and 4, with a blank or null displayTime, are expected to sort by their later
        // createTime. Rows 1 and 2 differ only in the date-time separator and after the 19th
        // character, so they tie and the higher id comes first.
        assertEquals("4 3 2 1", ids(RollbackLedgerRows.ordered(ledger)));
        // Trades compare the whole time, so the milliseconds decide.
        assertEquals("4 3 1 2", ids(RollbackLedgerRows.orderedTrades(ledger)));
    }
}
