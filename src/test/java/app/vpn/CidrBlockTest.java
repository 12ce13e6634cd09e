/*
 * Checks how CidrBlock collapses blocks into the routes around them, and its private-range test.
 */
package app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CidrBlockTest {

    /** The tunnel routes everything but the included blocks: collapse gives their complement. */
    @Test
    public void collapseGivesTheRoutesAroundTheBlocks() {
        List<CidrBlock> routes = CidrBlock.collapse(Arrays.asList(CidrBlock.parse("10.1.2.3", 8)));
        List<String> found = new ArrayList<>();
        for (CidrBlock block : routes) {
            found.add(block.toInetAddress().getHostAddress() + "/" + block.prefixLength);
        }
        assertEquals(Arrays.asList("128.0.0.0/1", "64.0.0.0/2", "32.0.0.0/3", "16.0.0.0/4",
                "0.0.0.0/5", "12.0.0.0/6", "8.0.0.0/7", "11.0.0.0/8"), found);
        // No blocks give no routes at all, not the whole address space.
        assertTrue(CidrBlock.collapse(new ArrayList<>()).isEmpty());
    }

    @Test
    public void privateRangesAreKnown() {
        assertTrue(CidrBlock.parse("172.20.0.1", 32).isPrivate());
        assertTrue(CidrBlock.parse("192.168.4.0", 24).isPrivate());
        assertFalse(CidrBlock.parse("8.8.8.8", 32).isPrivate());
        assertFalse(CidrBlock.parse("172.32.0.1", 32).isPrivate());
    }
}
