/*
 * Parses a dotted IPv4 address into a 32-bit value held in a long and keeps it with a prefix
 * length for RouteTable.
 */
package dv.isvsoft.coderph.proxy;

/** An IPv4 network: an address and a prefix length. */
public class CidrAddress {
    final long address;
    final int prefixLength;

    public CidrAddress(String address, int prefixLength) {
        String[] octets = address.split("\\.");
        if (octets.length != 4) {
            throw new IllegalArgumentException("not an IPv4 address: " + address);
        }
        long value = 0;
        for (String octet : octets) {
            int part = Integer.parseInt(octet);
            if (part < 0 || part > 255) {
                throw new IllegalArgumentException("not an IPv4 address: " + address);
            }
            value = value << 8 | part;
        }
        this.address = value;
        this.prefixLength = prefixLength;
    }
}
