/*
 * Immutable holder for one UDP-over-IPv4 packet's parsed pieces: ihl, source and destination
 * addresses, ports and payload bytes. Instances are plain values with no behaviour beyond
 * equality, hashing and a readable string.
 */
package app.support;

import java.util.Arrays;

public final class UdpIpv4Frame {
    public final int dstPort;
    public final byte[] dstIp;
    public final byte[] payload;
    public final int srcPort;
    public final byte[] srcIp;
    public final int ihl;

    /**
     * The arrays are stored as given, not copied, so later changes a caller makes to them show
     * through this frame.
     */
    public UdpIpv4Frame(int ihl, byte[] srcIp, byte[] dstIp, int srcPort, int dstPort, byte[] payload) {
        this.ihl = ihl;
        this.srcIp = srcIp;
        this.dstIp = dstIp;
        this.srcPort = srcPort;
        this.dstPort = dstPort;
        this.payload = payload;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof UdpIpv4Frame)) {
            return false;
        }
        UdpIpv4Frame udpIpv4Frame = (UdpIpv4Frame) obj;
        return this.ihl == udpIpv4Frame.ihl && Arrays.equals(this.srcIp, udpIpv4Frame.srcIp) && Arrays.equals(this.dstIp, udpIpv4Frame.dstIp) && this.srcPort == udpIpv4Frame.srcPort && this.dstPort == udpIpv4Frame.dstPort && Arrays.equals(this.payload, udpIpv4Frame.payload);
    }

    @Override
    public int hashCode() {
        // Builds a 31-multiplier chain over ihl, srcIp, dstIp, srcPort, dstPort and payload in
        // that order. Array contents are hashed through Arrays.hashCode, so two frames holding
        // equal bytes in separate arrays get the same hash.
        int result = Integer.hashCode(this.ihl) * 31;
        result = (Arrays.hashCode(this.srcIp) + result) * 31;
        result = (Arrays.hashCode(this.dstIp) + result) * 31;
        result = (Integer.hashCode(this.srcPort) + result) * 31;
        result = (Integer.hashCode(this.dstPort) + result) * 31;
        return Arrays.hashCode(this.payload) + result;
    }

    @Override
    public String toString() {
        // Arrays.toString prints bytes as signed values, so an address octet of 192 appears as -64
        // in the output.
        String srcIpText = Arrays.toString(this.srcIp);
        String dstIpText = Arrays.toString(this.dstIp);
        String payloadText = Arrays.toString(this.payload);
        StringBuilder sb = new StringBuilder("UdpIpv4Frame(ihl=");
        sb.append(this.ihl);
        sb.append(", srcIp=");
        sb.append(srcIpText);
        sb.append(", dstIp=");
        sb.append(dstIpText);
        sb.append(", srcPort=");
        sb.append(this.srcPort);
        sb.append(", dstPort=");
        sb.append(this.dstPort);
        sb.append(", payload=");
        sb.append(payloadText);
        sb.append(")");
        return sb.toString();
    }
}
