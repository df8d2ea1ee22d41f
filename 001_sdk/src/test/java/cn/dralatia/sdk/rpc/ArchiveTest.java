package cn.dralatia.sdk.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import cn.dralatia.sdk.NodeTestSupport;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.BeforeClass;
import org.junit.Test;

public class ArchiveTest extends NodeTestSupport {

    /** Blocks 1 and 2 hold one transaction each; node 1 is the archive node. */
    @BeforeClass
    public static void setUp() throws Exception {
        api.sendTx(NodeTestSupport.valueTx());
        api.sendTx(NodeTestSupport.valueTx());
        api.setArchiveNode(1);
    }

    /**
     * The merkleRoot of a block, so that a snapshot read can be compared to the block it was made
     * at.
     */
    private static String root(int block) {
        return JSONObject.fromObject(api.getBlkByNum(String.valueOf(block), true).getResult()).getString("merkleRoot");
    }

    @Test
    public void snapshotsAreMadeListedReadAndDeleted() {
        // makeSnapshot takes a block height, either as a number or as a string, and returns the
        // snapshot id; s1 is at height 1 and s2 at height 2.
        String s1 = api.makeSnapshot(1).getResult();
        String s2 = api.makeSnapshot("2", 1).getResult();
        assertEquals("true", api.querySnapshotResult(s1).getResult());
        assertEquals("true", api.checkSnapshot(s2).getResult());
        JSONObject read = JSONObject.fromObject(api.readSnapshot(s2, 1).getResult());
        assertEquals("0x2", read.getString("height"));
        assertEquals(root(2), read.getString("merkleRoot"));
        String[] ids = {s1, s2}, heights = {"0x1", "0x2"};
        int i = 0;
        // The list may also hold snapshots from other tests, so only entries matching s1 and then
        // s2, in that order, are counted and their heights checked; i reaching 2 means both
        // appeared.
        for (Object o : JSONArray.fromObject(api.listSnapshot(1).getResult())) {
            if (i < 2 && ((JSONObject) o).getString("filterId").equals(ids[i])) {
                assertEquals(heights[i++], ((JSONObject) o).getString("height"));
            }
        }
        assertEquals(2, i);
        assertEquals("true", api.deleteSnapshot(s2, 1).getResult());
        // After s2 is deleted its query gives "false", while s1 is untouched.
        assertEquals("false", api.querySnapshotResult(s2, 1).getResult());
        assertEquals("true", api.checkSnapshot(s1, 1).getResult());
    }

    @Test
    public void archivesAreMadeRestoredAndReportedWhilePending() {
        String a = api.makeSnapshot(1, 1).getResult(), b = api.makeSnapshot(2, 1).getResult();
        assertEquals("true", api.archiveSnapshot(a, true).getResult());
        assertEquals("true", api.queryArchive(a).getResult());
        // Archiving b with false leaves it in the pending list, which is checked next.
        assertEquals("true", api.archiveSnapshot(b, false, 1).getResult());
        assertEquals("[\"" + b + "\"]", api.queryPendingSnapshot(1).getResult());
        assertEquals("true", api.restoreArchive(a, true, 1).getResult());
        assertEquals("false", api.queryArchive(a, 1).getResult());
        assertEquals("true", api.queryArchive(b, 1).getResult());
        // Restoring all archives clears b's archive flag, yet b stays in the pending list.
        assertEquals("true", api.restoreAllArchive(false, 1).getResult());
        assertEquals("[\"" + b + "\"]", api.queryPendingSnapshot(1).getResult());
        assertEquals("false", api.queryArchive(b, 1).getResult());
    }

    @Test
    public void unknownBlocksSnapshotsAndRepeatedArchivesAreErrors() {
        // Block 9 does not exist, since the chain here only reaches block 2.
        assertFalse(api.makeSnapshot(9, 1).isSuccess());
        assertFalse(api.checkSnapshot("0x1234", 1).isSuccess());
        String s = api.makeSnapshot(1, 1).getResult();
        api.archiveSnapshot(s, true, 1);
        // A second archive of the same snapshot must give a nonzero rawcode; the restore that
        // follows undoes the first archive.
        assertNotEquals(0, api.archiveSnapshot(s, true, 1).getRawcode());
        api.restoreArchive(s, true, 1);
    }
}
