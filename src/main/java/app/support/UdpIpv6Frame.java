/*
 * Holds one UDP datagram's two addresses, two ports and payload as an immutable value with public
 * fields. The constructor stores the given arrays without copying them, so later changes by the
 * caller show through. hashCode and toString read the array contents element by element.
 */
package app.support;

import java.util.Arrays;

public final class UdpIpv6Frame {
    public final byte[] srcIp, dstIp; public final int srcPort, dstPort; public final byte[] payload;
    public UdpIpv6Frame(byte[] srcIp, byte[] dstIp, int srcPort, int dstPort, byte[] payload) { this.srcIp = srcIp; this.dstIp = dstIp; this.srcPort = srcPort; this.dstPort = dstPort; this.payload = payload; }

    // Arrays are compared by their contents, as hashCode hashes them.
    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof UdpIpv6Frame) {
                UdpIpv6Frame other = (UdpIpv6Frame) obj;
                if (Arrays.equals(this.srcIp, other.srcIp) && Arrays.equals(this.dstIp, other.dstIp) && this.srcPort == other.srcPort && this.dstPort == other.dstPort && Arrays.equals(this.payload, other.payload)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Each step multiplies the running total by 31 before adding the next field, so field
        // order matters: swapping source and destination usually gives a different hash.
        int result = Arrays.hashCode(this.srcIp) * 31;
        result = (Arrays.hashCode(this.dstIp) + result) * 31;
        result = (Integer.hashCode(this.srcPort) + result) * 31;
        result = (Integer.hashCode(this.dstPort) + result) * 31;
        return Arrays.hashCode(this.payload) + result;
    }

    @Override
    public final String toString() {
        return "UdpIpv6Frame(srcIp=" + Arrays.toString(this.srcIp) + ", dstIp=" + Arrays.toString(this.dstIp) + ", srcPort=" + this.srcPort + ", dstPort=" + this.dstPort + ", payload=" + Arrays.toString(this.payload) + ")";
    }
}
