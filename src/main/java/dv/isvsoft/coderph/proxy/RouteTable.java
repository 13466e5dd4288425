/*
 * Collects included and excluded IPv4 networks and turns them into the smallest list of CIDR
 * blocks that covers the included space less the excluded. The blocks are computed by dropping
 * nested included routes and then splitting each block around every exclusion.
 */
package dv.isvsoft.coderph.proxy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** The routes of the tunnel: included and excluded IPv4 networks. */
public class RouteTable {
    private final List<RouteEntry> routes = new ArrayList<>();

    public static class RouteEntry {
        private final long network;
        public final int prefixLength;
        private final boolean include;

        public RouteEntry(CidrAddress address, boolean include) {
            this(address.address, address.prefixLength, include);
        }

        private RouteEntry(long address, int prefixLength, boolean include) {
            this.network = address & mask(prefixLength);
            this.prefixLength = prefixLength;
            this.include = include;
        }

        private static long mask(int prefixLength) {
            // Prefix 24 gives 0xFFFFFF00. Prefix 0 shifts the long by 32, and after the 32-bit AND
            // the mask is 0, which matches every address.
            return (0xFFFFFFFFL << (32 - prefixLength)) & 0xFFFFFFFFL;
        }

        /** Whether the other network lies wholly inside this one. */
        public boolean contains(RouteEntry other) {
            // The other network must be no wider than this one and agree with it on this one's
            // prefix bits. Equal networks contain each other.
            return other.prefixLength >= prefixLength && (other.network & mask(prefixLength)) == network;
        }

        public String getAddress() {
            return (network >> 24) + "." + (network >> 16 & 255) + "." + (network >> 8 & 255) + "." + (network & 255);
        }

        @Override
        public String toString() {
            return getAddress() + "/" + prefixLength;
        }
    }

    public void addRoute(CidrAddress address, boolean include) {
        routes.add(new RouteEntry(address, include));
    }

    public List<RouteEntry> getRoutes(boolean include) {
        List<RouteEntry> result = new ArrayList<>();
        for (RouteEntry route : routes) {
            if (route.include == include) {
                result.add(route);
            }
        }
        return result;
    }

    /** The included space less every excluded route, as the CIDR blocks that cover exactly that. */
    public List<RouteEntry> getRouteList() {
        List<RouteEntry> included = getRoutes(true);
        // Widest first, so a wide route is in the list before the narrower ones it covers.
        included.sort(Comparator.comparingInt(route -> route.prefixLength));
        List<RouteEntry> blocks = new ArrayList<>();
        for (RouteEntry route : included) {
            // Routes inside an earlier block add nothing and are dropped, and so are exact
            // duplicates.
            if (blocks.stream().noneMatch(block -> block.contains(route))) {
                blocks.add(route);
            }
        }
        // Each exclusion is applied to every current block in turn, and the pieces left over
        // become the blocks for the next exclusion.
        for (RouteEntry excluded : getRoutes(false)) {
            List<RouteEntry> remaining = new ArrayList<>();
            for (RouteEntry block : blocks) {
                subtract(block, excluded, remaining);
            }
            blocks = remaining;
        }
        return blocks;
    }

    /** Adds to result the blocks that cover block less excluded, halving around excluded. */
    private static void subtract(RouteEntry block, RouteEntry excluded, List<RouteEntry> result) {
        if (excluded.contains(block)) {
            return;
        }
        if (!block.contains(excluded)) {
            result.add(block);
            return;
        }
        int halfLength = block.prefixLength + 1;
        subtract(new RouteEntry(block.network, halfLength, true), excluded, result);
        subtract(new RouteEntry(block.network | 1L << (32 - halfLength), halfLength, true), excluded, result);
    }

    public void clear() {
        routes.clear();
    }
}
