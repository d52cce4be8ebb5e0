/*
 * PacketBuilder.buildReplies: the tunnel's own answers to TCP DNS, other TCP ports and pings, for
 * IPv4 and IPv6, with every checksum checked independently.
 */
package app.support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PacketBuilderTest {
    static final byte[] CLIENT4 = {10, 0, 0, 2}, DNS4 = {10, 0, 0, 1};
    static final byte[] CLIENT6 = new byte[16], DNS6 = new byte[16];
    static final long OFFSET = 1347440640L;

    static {
        CLIENT6[0] = DNS6[0] = (byte) 0xfd;
        CLIENT6[15] = 2;
        DNS6[15] = 1;
    }

    // Answers with the query, QR set, and counts its calls; null when told so.
    static final class EchoResolver implements Transform {
        int calls;
        boolean fail;

        @Override
        public Object apply(Object arg) {
            calls++;
            if (fail) return null;
            byte[] answer = ((byte[]) arg).clone();
            answer[2] |= (byte) 0x80;
            return answer;
        }
    }

    // Client packets, built with the tunnel's own writers (incoming checksums are not read).
    static byte[] ip4(int protocol, int fragment, byte[] payload) {
        byte[] p = PacketBuilder.buildIpv4Packet(CLIENT4, DNS4, protocol, payload);
        PacketBuilder.writeShort(p, 6, fragment);
        return p;
    }

    static byte[] ip6(int next, byte[] payload) {
        return PacketBuilder.buildIpv6Packet(CLIENT6, DNS6, next, payload);
    }

    static byte[] tcp(int srcPort, int dstPort, long seq, long ack, int flags, byte[] data) {
        return PacketBuilder.buildHeaderPacket(srcPort, dstPort, seq, ack, flags, data);
    }

    static byte[] framed(byte[] message) {
        byte[] f = new byte[2 + message.length];
        PacketBuilder.writeShort(f, 0, message.length);
        System.arraycopy(message, 0, f, 2, message.length);
        return f;
    }

    static long sum(byte[] b, int from, int to) {
        long s = 0;
        for (int i = from; i < to; i += 2) s += (b[i] & 255) << 8 | (i + 1 < to ? b[i + 1] & 255 : 0);
        return s;
    }

    static int fold(long s) {
        while (s >>> 16 != 0) s = (s & 0xffff) + (s >>> 16);
        return (int) s;
    }

    static int header(byte[] r) {
        return (r[0] & 0xf0) == 0x40 ? 20 : 40;
    }

    // One reply, addressed back to the client, with valid IP and transport checksums.
    static byte[] single(List replies, int protocol) {
        assertEquals(1, replies.size());
        byte[] r = (byte[]) replies.get(0);
        int h = header(r), a = h == 20 ? 12 : 8, n = h == 20 ? 4 : 16;
        assertEquals(protocol, r[h == 20 ? 9 : 6]);
        assertArrayEquals(h == 20 ? DNS4 : DNS6, Arrays.copyOfRange(r, a, a + n));
        assertArrayEquals(h == 20 ? CLIENT4 : CLIENT6, Arrays.copyOfRange(r, a + n, h));
        assertEquals(h == 20 ? r.length : r.length - 40, PacketBuilder.readUnsignedShort(r, h == 20 ? 2 : 4));
        if (h == 20) assertEquals(0xffff, fold(sum(r, 0, 20)));
        // ICMPv4 has no pseudo-header; TCP and ICMPv6 do.
        long pseudo = protocol == 1 ? 0 : sum(r, a, h) + protocol + r.length - h;
        assertEquals(0xffff, fold(pseudo + sum(r, h, r.length)));
        return r;
    }

    static List reply(byte[] packet, Transform resolver) throws Exception {
        return PacketBuilder.buildReplies(packet, packet.length, resolver);
    }

    // Checks a TCP reply's flags, sequence and ack; returns its data.
    static byte[] segment(byte[] r, int flags, long seq, long ack) {
        int h = header(r);
        assertEquals(flags, r[h + 13] & 0xff);
        assertEquals(seq, PacketBuilder.readUnsignedInt(r, h + 4));
        assertEquals(ack, PacketBuilder.readUnsignedInt(r, h + 8));
        return Arrays.copyOfRange(r, h + 20, r.length);
    }

    @Test
    public void dnsAnswerOverTcp() throws Exception {
        EchoResolver resolver = new EchoResolver();
        long isn = 0xfffffff0L, ours = (isn + OFFSET + 1) & 0xffffffffL;
        byte[] synAck = single(reply(ip4(6, 0, tcp(40000, 53, isn, 0, 2, new byte[0])), resolver), 6);
        segment(synAck, 18, ours - 1, isn + 1 & 0xffffffffL);

        byte[] query = {0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 1, 'a', 0, 0, 1, 0, 1};
        byte[] data = framed(query);
        long seq = isn + 1 & 0xffffffffL, next = seq + data.length & 0xffffffffL;
        byte[] request = ip4(6, 0, tcp(40000, 53, seq, ours, 24, data));
        byte[] answer = segment(single(reply(request, resolver), 6), 25, ours, next);
        assertEquals(query.length, PacketBuilder.readUnsignedShort(answer, 0));
        assertEquals((byte) 0x81, answer[4]);
        // A retransmitted query, before the client acked the answer, is answered again.
        assertArrayEquals(answer, segment(single(reply(request, resolver), 6), 25, ours, next));
        assertEquals(2, resolver.calls);
        // Data ahead of the expected sequence is ignored.
        assertTrue(reply(ip4(6, 0, tcp(40000, 53, seq + 5, ours, 24, data)), resolver).isEmpty());

        // The client acks answer and FIN and closes: acked; more data on the flow is reset.
        long acked = ours + answer.length + 1;
        segment(single(reply(ip4(6, 0, tcp(40000, 53, next, acked, 17, new byte[0])), resolver), 6), 16, acked, next + 1);
        segment(single(reply(ip4(6, 0, tcp(40000, 53, next, acked, 24, data)), resolver), 6), 4, acked, 0);
        assertEquals(2, resolver.calls);
        // A bare ACK gets nothing.
        assertTrue(reply(ip4(6, 0, tcp(40000, 53, next, acked, 16, new byte[0])), resolver).isEmpty());
    }

    @Test
    public void resetsOverIpv6() throws Exception {
        EchoResolver resolver = new EchoResolver();
        byte[] query = {1, 2, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 1, 'b', 0, 0, 28, 0, 1};
        // The handshake works over IPv6 as well.
        segment(single(reply(ip6(6, tcp(41000, 53, 7, 0, 2, new byte[0])), resolver), 6), 18, 7 + OFFSET, 8);
        // Other ports: RST|ACK to a SYN, RST at the acked sequence otherwise.
        segment(single(reply(ip6(6, tcp(41000, 443, 7, 0, 2, new byte[0])), resolver), 6), 20, 0, 8);
        segment(single(reply(ip6(6, tcp(41000, 443, 8, 900, 24, framed(query))), resolver), 6), 4, 900, 0);
        // No answer, a cut length prefix or a zero length resets the flow.
        resolver.fail = true;
        long ours = 7 + OFFSET + 1;
        segment(single(reply(ip6(6, tcp(41000, 53, 8, ours, 24, framed(query))), resolver), 6), 4, ours, 0);
        resolver.fail = false;
        byte[] cut = Arrays.copyOf(framed(query), 10);
        segment(single(reply(ip6(6, tcp(41001, 53, 8, ours, 24, cut)), resolver), 6), 4, ours, 0);
        segment(single(reply(ip6(6, tcp(41002, 53, 8, ours, 24, new byte[2])), resolver), 6), 4, ours, 0);
        assertEquals(1, resolver.calls);
        // A reset from the client is not answered.
        assertTrue(reply(ip6(6, tcp(41003, 53, 8, ours, 4, new byte[0])), resolver).isEmpty());
    }

    @Test
    public void pingAnswered() throws Exception {
        byte[] echo = {8, 0, 0, 0, 0, 7, 0, 1, 'p', 'i', 'n', 'g', '!'};
        // Bytes past the IPv4 total length are not part of the packet.
        byte[] packet = Arrays.copyOf(ip4(1, 0x4000, echo), 20 + echo.length + 3);
        byte[] r = single(reply(packet, null), 1);
        assertEquals(0, r[20]);
        assertArrayEquals(Arrays.copyOfRange(echo, 4, echo.length), Arrays.copyOfRange(r, 24, r.length));

        echo[0] = (byte) 128;
        r = single(reply(ip6(58, echo), null), 58);
        assertEquals(129, r[40] & 0xff);
        assertArrayEquals(Arrays.copyOfRange(echo, 4, echo.length), Arrays.copyOfRange(r, 44, r.length));
    }

    @Test
    public void othersDropped() throws Exception {
        EchoResolver resolver = new EchoResolver();
        byte[] syn = tcp(42000, 53, 1, 0, 2, new byte[0]);
        // More Fragments, or a fragment offset.
        assertTrue(reply(ip4(6, 0x2000, syn), resolver).isEmpty());
        assertTrue(reply(ip4(6, 0x0001, syn), resolver).isEmpty());
        // UDP, an echo reply, a short packet, a length beyond the buffer.
        assertTrue(reply(ip4(17, 0, syn), resolver).isEmpty());
        assertTrue(reply(ip6(58, new byte[]{(byte) 129, 0, 0, 0, 0, 0, 0, 0}), resolver).isEmpty());
        assertTrue(reply(Arrays.copyOf(ip4(6, 0, syn), 19), resolver).isEmpty());
        assertTrue(PacketBuilder.buildReplies(ip4(6, 0, syn), 100, resolver).isEmpty());
        assertEquals(0, resolver.calls);
    }
}
