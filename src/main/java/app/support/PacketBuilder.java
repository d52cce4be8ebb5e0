/*
 * Answers packets read from a VPN tunnel itself instead of forwarding them. buildReplies parses
 * IPv4 or IPv6 and returns replies with the addresses swapped. Echo requests get echo replies. TCP
 * goes to buildSegments, which handshakes and answers port-53 DNS queries through the resolver,
 * and resets every other port. The shared cache remembers the ack that confirms each flow's last
 * answer, so checkSequence can tell a first query from a repeat.
 */
package app.support;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public abstract class PacketBuilder {
    /**
     * Reads and writes synchronize on the map itself because LinkedHashMap is not thread-safe.
     */
    public static final BoundedLongMap cache = new BoundedLongMap();

    /**
     * Builds a 20-byte IPv4 header with no options. 69 (0x45) means version 4 with a 5-word
     * header, 64 at byte 6 sets Don't Fragment, and 64 at byte 8 is the TTL. Identification and
     * TOS stay zero.
     */
    public static byte[] buildIpv4Packet(byte[] source, byte[] destination, int protocol, byte[] payload) {
        byte[] packet = new byte[20 + payload.length];
        packet[0] = 69;
        writeShort(packet, 2, packet.length);
        packet[6] = 64;
        packet[8] = 64;
        packet[9] = (byte) protocol;
        System.arraycopy(source, 0, packet, 12, 4);
        System.arraycopy(destination, 0, packet, 16, 4);
        // The header checksum covers only the first 20 bytes and is computed while its own field
        // is still zero, as the sum requires.
        writeShort(packet, 10, onesComplement(sumWords(packet, 20)));
        System.arraycopy(payload, 0, packet, 20, payload.length);
        return packet;
    }

    /**
     * Builds a 40-byte IPv6 header. 96 (0x60) means version 6 with zero traffic class and flow
     * label. The payload length excludes the header, and the hop limit is 64. IPv6 has no header
     * checksum, so the payload's checksum must already include the pseudo-header.
     */
    public static byte[] buildIpv6Packet(byte[] source, byte[] destination, int protocol, byte[] payload) {
        byte[] packet = new byte[(40 + payload.length)];
        packet[0] = 96;
        writeShort(packet, 4, payload.length);
        packet[6] = (byte) protocol;
        packet[7] = 64;
        System.arraycopy(source, 0, packet, 8, 16);
        System.arraycopy(destination, 0, packet, 24, 16);
        System.arraycopy(payload, 0, packet, 40, payload.length);
        return packet;
    }

    /**
     * Names a flow from the client's side, as source:port>destination:port with address bytes
     * joined by dots. A retransmitted query therefore hits the same cache entry.
     */
    public static String flowKey(byte[] source, byte[] destination, int sourcePort, int destinationPort) {
        StringBuilder sb = new StringBuilder(ByteUtils.join(source, ".", null, 62));
        sb.append(":");
        sb.append(sourcePort);
        sb.append(">");
        sb.append(ByteUtils.join(destination, ".", null, 62));
        sb.append(":");
        sb.append(destinationPort);
        return sb.toString();
    }

    /**
     * Folds carries above 16 bits back into the low 16 bits until none remain, then inverts the
     * result. Example: 0x2FFFE becomes 0xFFFE + 2 = 0x10000, then 0x0000 + 1 = 1, giving 0xFFFE.
     */
    public static int onesComplement(long sum) {
        while (true) {
            long carry = sum >>> 16;
            if (carry == 0) {
                break;
            }
            sum = (sum & 65535) + carry;
        }
        return (int) (~sum & 65535);
    }

    /**
     * Returns 0 for the first data segment after the handshake and 1 for a segment up to 65535
     * bytes beyond it. Returns 2 for anything else, and also when ack equals the ack stored for
     * this flow. The stored-ack test runs first.
     */
    public static int checkSequence(String key, long seq, long ack) {
        Long lastAck;
        synchronized (cache) {
            lastAck = (Long) cache.get(key);
        }
        // The SYN-ACK uses sequence seqNum + 1347440640, so the peer acks one more than that.
        // Subtracting 1347440641 modulo 2^32 recovers the peer's initial sequence number.
        long expected = (ack - 1347440641) & 0xffffffffL;
        if (lastAck != null && lastAck == ack) {
            return 2;
        }
        // Example: with a peer ISN of 1000, seq 1001 gives distance 0 and seq 1500 gives 499, so
        // 1. Seq 900 wraps to near 2^32, so 2.
        long distance = ((seq - expected - 1) & 0xffffffffL);
        if (distance == 0) {
            return 0;
        }
        if (distance <= 65535) {
            return 1;
        }
        return 2;
    }

    public static void writeShort(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) (value >>> 8);
        buffer[offset + 1] = (byte) (value);
    }

    /**
     * Returns an empty list for packets under 20 bytes, a length beyond the buffer, IPv4
     * fragments, IPv6 packets under 40 bytes, and any protocol other than TCP or an echo request.
     * Only the first length bytes of packet are read.
     */
    public static List buildReplies(byte[] packet, int length, Transform resolver) throws IOException {
        if (length < 20 || packet.length < length) {
            return java.util.Collections.emptyList();
        }
        
        int versionByte = packet[0] & 240;
        int version = versionByte >>> 4;
        int headerLength;
        
        if (version == 4) {
            // The IHL nibble counts 4-byte words. The total-length field can shorten length. A
            // non-zero value under mask 16383 means More Fragments or a fragment offset, and such
            // packets are dropped.
            headerLength = (packet[0] & 15) * 4;
            length = Math.min(length, readUnsignedShort(packet, 2));
            if (headerLength < 20 || length < headerLength || (readUnsignedShort(packet, 6) & 16383) != 0) {
                return java.util.Collections.emptyList();
            }
            
            byte[] source = Arrays.copyOfRange(packet, 12, 16);
            byte[] destination = Arrays.copyOfRange(packet, 16, 20);
            byte[] payload = Arrays.copyOfRange(packet, headerLength, length);
            int protocol = packet[9] & 255;
            
            if (protocol == 6) {
                List<byte[]> segments = buildSegments(payload, source, destination, resolver);
                ArrayList<byte[]> replies = new ArrayList<>(IterableUtils.collectionSizeOrDefault(segments));
                Iterator iterator = segments.iterator();
                
                while (iterator.hasNext()) {
                    byte[] segment = (byte[]) iterator.next();
                    int segmentLength = segment.length;
                    long destSum = sumWords(destination, destination.length);
                    long sourceSum = sumWords(source, source.length);
                    // Pseudo-header sum: both addresses plus protocol 6, with the segment length
                    // added as its high and low halves. Offset 16 is the TCP checksum field, which
                    // is still zero from buildHeaderPacket.
                    long sum = destSum + sourceSum + 6;
                    writeShort(segment, 16, onesComplement(sumWords(segment, segment.length) + sum + (segmentLength >>> 16) + (segmentLength & 65535)));
                    replies.add(buildIpv4Packet(destination, source, 6, segment));
                }
                
                return replies;
                
            } else if (protocol == 1 && payload.length >= 8 && (payload[0] & 0xff) == 8) {
                byte[] echo = Arrays.copyOf(payload, payload.length);
                echo[0] = 0;
                echo[2] = 0;
                echo[3] = 0;
                writeShort(echo, 2, onesComplement(sumWords(echo, echo.length)));
                return AppUtils.singletonList(buildIpv4Packet(destination, source, 1, echo));
            }
        } 
        
        else if (version == 6 && length >= 40) {
            // The payload-length field plus 40 caps length. Extension headers are not walked, so
            // only TCP or ICMPv6 as the direct next header gets answered.
            length = Math.min(length, readUnsignedShort(packet, 4) + 40);
            byte[] source = Arrays.copyOfRange(packet, 8, 24);
            byte[] destination = Arrays.copyOfRange(packet, 24, 40);
            byte[] payload = Arrays.copyOfRange(packet, 40, length);
            int protocol = packet[6] & 255;
            
            if (protocol == 6) {
                List<byte[]> segments = buildSegments(payload, source, destination, resolver);
                ArrayList<byte[]> replies = new ArrayList<>(IterableUtils.collectionSizeOrDefault(segments));
                Iterator iterator = segments.iterator();
                
                while (iterator.hasNext()) {
                    byte[] segment = (byte[]) iterator.next();
                    int segmentLength = segment.length;
                    long destSum = sumWords(destination, destination.length);
                    long sourceSum = sumWords(source, source.length);
                    long sum = destSum + sourceSum + 6;
                    writeShort(segment, 16, onesComplement(sumWords(segment, segment.length) + sum + (segmentLength >>> 16) + (segmentLength & 65535)));
                    replies.add(buildIpv6Packet(destination, source, 6, segment));
                }
                
                return replies;
                
            } else if (protocol == 58 && payload.length >= 8 && (payload[0] & 0xff) == 128) {
                byte[] echo = Arrays.copyOf(payload, payload.length);
                echo[0] = -127;
                echo[2] = 0;
                echo[3] = 0;
                int segmentLength = echo.length;
                long destSum = sumWords(destination, destination.length);
                long sourceSum = sumWords(source, source.length);
                long sum = destSum + sourceSum + 58;
                writeShort(echo, 2, onesComplement(sumWords(echo, echo.length) + sum + (segmentLength >>> 16) + (segmentLength & 65535)));
                return AppUtils.singletonList(buildIpv6Packet(destination, source, 58, echo));
            }
        }
        
        return java.util.Collections.emptyList();
    }

    /**
     * Sums big-endian 16-bit words over the first totalLength bytes, padding an odd last byte with
     * a zero low byte. Example: 12 34 56 gives 0x1234 + 0x5600 = 0x6834. The long keeps carries
     * for onesComplement to fold.
     */
    public static long sumWords(byte[] data, int totalLength) {
        long sum = 0;
        int i = 0;
        
        for (; i + 1 < totalLength; i += 2) {
            sum += readUnsignedShort(data, i);
        }
        
        if (i < totalLength) {
            sum += (data[i] & 255) << 8;
        }
        
        return sum;
    }

    /**
     * The checks run in a fixed order. RST input gets no reply, other ports are reset, a SYN gets
     * a SYN-ACK, segments without ACK are dropped, and only then is the sequence classified.
     */
    public static List buildSegments(byte[] packetData, byte[] sourceIp, byte[] destIp, Transform resolver) throws IOException {
        if (packetData.length < 20) {
            return java.util.Collections.emptyList();
        }
        
        int sourcePort = readUnsignedShort(packetData, 0);
        int destPort = readUnsignedShort(packetData, 2);
        String flowKey = flowKey(sourceIp, destIp, sourcePort, destPort);
        long seqNum = readUnsignedInt(packetData, 4);
        long ackNum = readUnsignedInt(packetData, 8);
        // Data offset is the high nibble of byte 12, counted in 4-byte words. flags keeps the low
        // six flag bits for singleReply.
        int dataOffset = ((packetData[12] >>> 4) & 15) * 4;
        byte flagsByte = packetData[13];
        int flags = flagsByte & 63;
        
        if (dataOffset < 20 || dataOffset > packetData.length) {
            return java.util.Collections.emptyList();
        }
        
        // Jeśli flaga RST jest ustawiona (bit 2)
        if ((flagsByte & 4) != 0) {
            return java.util.Collections.emptyList();
        }
        
        byte[] payload = Arrays.copyOfRange(packetData, dataOffset, packetData.length);
        // SYN and FIN each use one sequence number. Example: seq 5000 with 30 bytes and FIN gives
        // ackResponse 5031.
        int sequenceAdvance = payload.length;
        
        // Sprawdzamy flagi SYN (bit 1) i FIN (bit 0)
        int synFlag = (flagsByte & 2) != 0 ? 1 : 0;
        int finFlag = (flagsByte & 1) != 0 ? 1 : 0;
        sequenceAdvance += synFlag + finFlag;
        
        long ackResponse = (seqNum + sequenceAdvance) & 0xffffffffL;
        
        // Jeśli port docelowy to nie 53 (DNS)
        if (destPort != 53) {
            return singleReply(flags, destPort, sourcePort, ackNum, ackResponse);
        }
        
        // TCP DNS Handshake (SYN)
        if (synFlag != 0) {
            if ((flagsByte & 16) != 0) {
                return singleReply(flags, destPort, sourcePort, ackNum, ackResponse);
            }
            // Flags 18 mean SYN|ACK. This side's ISN is the client's ISN plus 1347440640, which
            // checkSequence later reverses.
            return AppUtils.singletonList(buildEmptyPacket(destPort, sourcePort, 18, (1347440640 + seqNum) & 0xffffffffL, (seqNum + 1) & 0xffffffffL));
        }
        
        // Jeśli to nie jest ACK (bit 0x10)
        if ((flagsByte & 16) == 0) {
            return java.util.Collections.emptyList();
        }
        
        int sequenceCheck = checkSequence(flowKey, seqNum, ackNum);
        
        // Jeśli nie ma payloadu (ACK lub FIN bez danych)
        if (payload.length == 0) {
            if (finFlag == 0) {
                return java.util.Collections.emptyList();
            }
            
            if (sequenceCheck != 0) {
                if (sequenceCheck != 1) {
                    return AppUtils.singletonList(buildEmptyPacket(destPort, sourcePort, 16, ackNum, ackResponse));
                }
                return java.util.Collections.emptyList();
            }
            return AppUtils.singletonList(buildEmptyPacket(destPort, sourcePort, 17, ackNum, ackResponse));
        }
        
        // Przetwarzanie zapytania DNS
        if (sequenceCheck == 1) {
            return java.util.Collections.emptyList();
        } else if (sequenceCheck == 2) {
            return singleReply(flags, destPort, sourcePort, ackNum, ackResponse);
        } else {
            ByteArrayOutputStream responseStream = new ByteArrayOutputStream();
            int offset = 0;
            
            // DNS over TCP prefixes each message with a 2-byte length. A truncated prefix, a zero
            // length, an overrun, or a null answer resets the flow, so nothing partial is sent.
            // Each answer gets its own length prefix.
            while (offset < payload.length) {
                int bytesRead = offset + 2;
                if (bytesRead > payload.length) {
                    return singleReply(flags, destPort, sourcePort, ackNum, ackResponse);
                }
                
                int length = readUnsignedShort(payload, offset);
                if (length == 0 || bytesRead + length > payload.length) {
                    return singleReply(flags, destPort, sourcePort, ackNum, ackResponse);
                }
                
                // Tutaj wywoływany jest resolver (Transform.apply)
                byte[] dnsResponse = (byte[]) resolver.apply(Arrays.copyOfRange(payload, bytesRead, bytesRead + length));
                if (dnsResponse == null) {
                    return singleReply(flags, destPort, sourcePort, ackNum, ackResponse);
                }
                
                responseStream.write((dnsResponse.length >>> 8) & 255);
                responseStream.write(dnsResponse.length & 255);
                responseStream.write(dnsResponse);
                offset = bytesRead + length;
            }
            
            byte[] combinedData = responseStream.toByteArray();
            ArrayList<byte[]> replies = new ArrayList<>();
            int chunkOffset = 0;
            
            // Example: 2500 bytes of answers become chunks of 1200, 1200 and 100 at sequence
            // ackNum, +1200 and +2400. Flags 24 mean PSH|ACK, and the last chunk adds FIN (25).
            while (chunkOffset < combinedData.length) {
                // Definiujemy rozmiar paczki na 1200 bajtów
                int chunkLength = Math.min(1200, combinedData.length - chunkOffset);
                int chunkEnd = chunkOffset + chunkLength;
                // ACK|PSH, a ostatnia paczka dodatkowo z FIN
                int lastChunkFin = (chunkEnd >= combinedData.length) ? 1 : 0;
                
                long replyAck = ackNum + chunkOffset;
                replies.add(buildHeaderPacket(destPort, sourcePort, replyAck & 0xffffffffL, ackResponse, 24 | lastChunkFin, Arrays.copyOfRange(combinedData, chunkOffset, chunkEnd)));
                chunkOffset = chunkEnd;
            }
            
            // Stores the sequence after the data and the FIN (ackNum + 2501 in the example). Once
            // the client acks everything, its ack equals this value and later repeats score 2.
            synchronized (cache) {
                cache.put(flowKey, (ackNum + combinedData.length + 1) & 0xffffffffL);
            }
            
            return replies;
        }
    }

    /**
     * 80 sets the data offset to 5 words. The window is 65535, or 0 on RST. The checksum and
     * urgent pointer stay zero until buildReplies fills offset 16.
     */
    public static final byte[] buildHeaderPacket(int srcPort, int dstPort, long seq, long ack, int flags, byte[] payload) {
        byte[] packet = new byte[20 + payload.length];
        writeShort(packet, 0, srcPort);
        writeShort(packet, 2, dstPort);
        writeShort(packet, 4, (int) ((seq >>> 16) & 65535));
        writeShort(packet, 6, (int) (seq & 65535));
        writeShort(packet, 8, (int) ((ack >>> 16) & 65535));
        writeShort(packet, 10, (int) (ack & 65535));
        packet[12] = 80;
        packet[13] = (byte) flags;
        
        writeShort(packet, 14, (flags & 4) != 0 ? 0 : 65535);
        System.arraycopy(payload, 0, packet, 20, payload.length);
        
        return packet;
    }

    public static byte[] buildEmptyPacket(int srcPort, int dstPort, int flags, long seq, long ack) {
        return buildHeaderPacket(srcPort, dstPort, seq, ack, flags, new byte[0]);
    }

    /**
     * If the incoming segment had ACK, sends RST (4) with sequence equal to its ack number.
     * Otherwise sends RST|ACK (20) with sequence 0, acknowledging the segment. Callers pass the
     * ports already swapped.
     */
    public static final List singleReply(int flags, int srcPort, int dstPort, long ackNum, long ackResponse) {
        int finalFlags;
        if ((flags & 16) != 0) {
            finalFlags = 4;
            ackResponse = 0;
        } else {
            finalFlags = 20;
            ackNum = 0;
        }
        
        return AppUtils.singletonList(buildEmptyPacket(srcPort, dstPort, finalFlags, ackNum, ackResponse));
    }

    /**
     * Masking with 255 stops negative bytes from sign-extending. The read throws if offset + 1
     * (offset + 3 in readUnsignedInt) is past the array.
     */
    public static int readUnsignedShort(byte[] data, int offset) {
        return ((data[offset] & 255) << 8) | (data[offset + 1] & 255);
    }

    public static long readUnsignedInt(byte[] data, int offset) {
        return (long) readUnsignedShort(data, offset) << 16 | (long) readUnsignedShort(data, offset + 2);
    }
}
