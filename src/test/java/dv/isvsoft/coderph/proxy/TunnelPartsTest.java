/*
 * Checks three proxy helpers on their own: the route table's generated route list must cover the
 * included space minus the excluded routes, a route entry must contain only networks lying wholly
 * inside it, and the free-port search must step past a port already bound.
 */
package dv.isvsoft.coderph.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.List;

import org.junit.Test;

public class TunnelPartsTest {
    @Test
    public void routeListIsTheIncludedSpaceLessEveryExcludedRoute() {
        RouteTable table = new RouteTable();
        table.addRoute(new CidrAddress("0.0.0.0", 0), true);
        table.addRoute(new CidrAddress("10.20.30.40", 8), false);
        table.addRoute(new CidrAddress("192.0.2.7", 32), false);
        List<RouteTable.RouteEntry> excluded = table.getRoutes(false);
        assertEquals(1, table.getRoutes(true).size());
        assertEquals("10.0.0.0/8", excluded.get(0).toString());

        long covered = 0;
        for (RouteTable.RouteEntry block : table.getRouteList()) {
            for (RouteTable.RouteEntry route : excluded) {
                assertFalse(block + " meets " + route, block.contains(route) || route.contains(block));
            }
            covered += 1L << (32 - block.prefixLength);
        }
        // A block of prefix p spans 2^(32−p) addresses, so the whole space 4294967296, less the /8
        // (16777216) and the single /32, gives 4278190079.
        assertEquals((1L << 32) - (1L << 24) - 1, covered);
    }

    @Test
    public void containsOnlyNetworksWhollyInside() {
        RouteTable.RouteEntry wide = new RouteTable.RouteEntry(new CidrAddress("172.16.0.0", 12), true);
        assertTrue(wide.contains(new RouteTable.RouteEntry(new CidrAddress("172.31.255.1", 32), true)));
        assertFalse(wide.contains(new RouteTable.RouteEntry(new CidrAddress("172.32.0.0", 16), true)));
        assertFalse(wide.contains(new RouteTable.RouteEntry(new CidrAddress("172.0.0.0", 8), true)));
    }

    @Test
    public void findFreePortPassesOverAPortInUse() throws Exception {
        try (ServerSocket busy = new ServerSocket(0)) {
            int port = NetworkUtils.findFreePort(busy.getLocalPort(), 10);
            assertTrue(port > busy.getLocalPort());
        }
    }
}
