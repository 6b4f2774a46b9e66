/*
 * Tests SnapshotIndex lookups on a snapshot holding contracts and positions: sorted contract
 * lists, quotes by symbol, positions by symbol and direction, reuse of the index per snapshot
 * object, and the position structure without live fields.
 */
package com.alvitec.futures.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.util.Comparator;

import org.json.JSONObject;
import org.junit.Test;

public class SnapshotIndexTest {
    /**
     * Orders rows by symbol; a missing symbol counts as "".
     */
    private static final Comparator<JSONObject> BY_SYMBOL = Comparator.comparing(row -> row.optString("symbol"));

    private static JSONObject snapshot() throws Exception {
        return new JSONObject("{contracts:[{symbol:'rb',price:1},{symbol:'au',price:2},{symbol:'rb',price:3}],"
                + "positions:[{symbol:'au',direction:'LONG',lots:2,lastPrice:9,floatingProfit:4}]}");
    }

    @Test public void indexesContractsQuotesAndPositions() throws Exception {
        SnapshotIndex index = new SnapshotIndex();
        JSONObject snapshot = snapshot();
        assertEquals("au", index.contracts(snapshot, BY_SYMBOL).getJSONObject(0).getString("symbol"));
        assertEquals(2, index.quote(snapshot, "au", BY_SYMBOL).getInt("price"));
        // Positions are looked up by symbol and direction joined with a colon.
        assertEquals(2, index.position(snapshot, "au:LONG", BY_SYMBOL).getInt("lots"));
    }

    @Test public void reindexesOnlyANewSnapshotAndAnswersUnknownKeysEmpty() throws Exception {
        SnapshotIndex index = new SnapshotIndex();
        JSONObject snapshot = snapshot();
        // The index is kept per snapshot object: a second call with the same object returns the
        // same array, and the new comparator has no effect.
        assertSame(index.contracts(snapshot, BY_SYMBOL), index.contracts(snapshot, BY_SYMBOL.reversed()));
        // Every duplicate row is listed; the last one wins the quote.
        assertEquals(3, index.contracts(snapshot, BY_SYMBOL).length());
        assertEquals(3, index.quote(snapshot, "rb", BY_SYMBOL).getInt("price"));
        // Unknown symbols and directions give an empty object, not null.
        assertEquals(0, index.quote(snapshot, "cu", BY_SYMBOL).length());
        assertEquals(0, index.position(snapshot, "au:SHORT", BY_SYMBOL).length());
        JSONObject next = snapshot();
        assertNotSame(index.contracts(snapshot, BY_SYMBOL), index.contracts(next, BY_SYMBOL.reversed()));
        // The new snapshot was indexed with the reversed comparator on the line before, so rb
        // stays first even though BY_SYMBOL is passed now.
        assertEquals("rb", index.contracts(next, BY_SYMBOL).getJSONObject(0).getString("symbol"));
    }

    @Test public void positionStructureDropsLiveFieldsFromACopy() throws Exception {
        JSONObject snapshot = snapshot();
        // Only symbol, direction and lots are expected to stay; lastPrice and floatingProfit are
        // dropped from a copy, and the original keeps them.
        assertEquals("[{\"symbol\":\"au\",\"direction\":\"LONG\",\"lots\":2}]",
                SnapshotIndex.positionStructure(snapshot.getJSONArray("positions")));
        assertEquals(9, snapshot.getJSONArray("positions").getJSONObject(0).getInt("lastPrice"));
    }
}
