/*
 * Pairs a receiver object with a numeric id so that one class can stand for several callable
 * references; apply and queryDns switch on the id and call the matching method on the receiver.
 * In apply, ids 2 to 11 call MainActivity.speak and every other id forwards bytes to the VPN
 * service's home-router query. In queryDns, id 0 sends a DNS query over HTTPS and tracks failures
 * in a shared counter, while other ids try UDP resolvers in turn. equals, hashCode and toString
 * compare by name, signature and owner class.
 */
package app.support;

import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.Iterator;

import pl.minelio.popporn.MainActivity;
import pl.minelio.popporn.PopPornVpnService;

public final class FunctionReference implements Transform, Function, Serializable {
    /**
     * The constructor always sets flags to 0 and isTopLevel to false, so reflect() takes its
     * ClassKey path for every instance built here.
     */
    public final int flags;
    public final int arity;
    public final boolean isTopLevel;
    public final String signature;
    public final String name;
    public final int id;
    /**
     * Cache read by equals and toString; on first use it is filled with this object itself.
     */
    public transient FunctionReference reflected;
    public final Class ownerClass;
    public final Object receiver;


    /**
     * Wraps ownerClass in a reflection object.
     */
    public final Reflection reflect() {
        if (this.isTopLevel) {
            return new ClassKey(this.ownerClass);
        }
        return new ClassKey(this.ownerClass);
    }

    /**
     * The receiver's runtime type must match the id: MainActivity for ids 2 to 11 in dispatch,
     * PolicyHelper for id 0 in queryDns, DnsFilter for other queryDns ids, and the VPN service for
     * every other dispatch id.
     */
    public FunctionReference(int arity, Object receiver, Class ownerClass, String name, String signature, int id) { this.id = id; this.receiver = receiver; this.ownerClass = ownerClass; this.name = name; this.signature = signature; this.isTopLevel = false; this.arity = arity; this.flags = 0; }

    @Override
    public Object apply(Object arg) {
        // The speak cases return UNIT so that callers expecting a value still get one; a receiver
        // of the wrong type fails with ClassCastException.
        Object target = this.receiver;
        UnitValue unitValue = UnitValue.UNIT;
        switch (this.id) {
            case 2:
                ((MainActivity) target).speak((String) arg);
                return unitValue;
            case 3:
                ((MainActivity) target).speak((String) arg);
                return unitValue;
            case 4:
                ((MainActivity) target).speak((String) arg);
                return unitValue;
            case 5:
                ((MainActivity) target).speak((String) arg);
                return unitValue;
            case 6:
                ((MainActivity) target).speak((String) arg);
                return unitValue;
            case 7:
                ((MainActivity) target).speak((String) arg);
                return unitValue;
            case 8:
                ((MainActivity) target).speak((String) arg);
                return unitValue;
            case 9:
                ((MainActivity) target).speak((String) arg);
                return unitValue;
            case 10:
                ((MainActivity) target).speak((String) arg);
                return unitValue;
            case 11:
                ((MainActivity) target).speak((String) arg);
                return unitValue;
            // Ids 12 and 13, and any id not listed above, including 0 and 1, all forward the bytes
            // to queryHomeRouter and return its result.
            case 12:
                return ((PopPornVpnService) target).queryHomeRouter((byte[]) arg);
            case 13:
                return ((PopPornVpnService) target).queryHomeRouter((byte[]) arg);
            default:
                return ((PopPornVpnService) target).queryHomeRouter((byte[]) arg);
        }
    }

    /**
     * For id 0, first is a bearer token and second a DNS wire query; for other ids, first is the
     * wire query and second a Boolean. It returns the response bytes, or null when no usable reply
     * came back, and checked exceptions escape unwrapped through rethrow.
     */
    public Object queryDns(Object first, Object second) {
        try {
            byte[] result = null;
            switch (this.id) {
                case 0:
                    String token = (String) first;
                    byte[] query = (byte[]) second;
                    Counter counter = PolicyHelper.dohBackoff;
                    // The version is captured before the request, so the outcome is recorded only
                    // if the counter's version is unchanged when the request finishes.
                    long version = counter.version;
                    long elapsedRealtime = SystemClock.elapsedRealtime();
                    boolean ready;
                    synchronized (counter) {
                        // pausedUntil is the elapsedRealtime value until which lookups are paused;
                        // at 0 the check always passes, so a fresh counter is ready at once.
                        ready = elapsedRealtime >= counter.pausedUntil;
                    }
                    // During a pause the method returns null without touching the network.
                    if (ready) {
                        HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(ApiClient.baseUrl() + "/api/v1/device/dns-query").openConnection();
                        httpURLConnection.setRequestMethod("POST");
                        // A 2 s connect timeout and a 3.5 s read timeout bound how long one lookup
                        // can block.
                        httpURLConnection.setConnectTimeout(2000);
                        httpURLConnection.setReadTimeout(3500);
                        httpURLConnection.setDoOutput(true);
                        httpURLConnection.setRequestProperty("Authorization", "Bearer ".concat(token));
                        httpURLConnection.setRequestProperty("Content-Type", "application/dns-message");
                        httpURLConnection.setRequestProperty("Accept", "application/dns-message");
                        int responseCode = 0;
                        try {
                            OutputStream outputStream = httpURLConnection.getOutputStream();
                            try {
                                outputStream.write(query);
                            } catch (Throwable th) {
                                AppUtils.closeSuppressed(outputStream, th);
                                throw th;
                            }
                            // The output stream is closed before getResponseCode, so the whole
                            // query is written before the status is read.
                            AppUtils.closeSuppressed(outputStream, null);
                            responseCode = httpURLConnection.getResponseCode();
                            // Only a 200 body is kept; any other status leaves result null.
                            if (responseCode == 200) {
                                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                InputStream inputStream = httpURLConnection.getInputStream();
                                try {
                                    byte[] buffer = new byte[8192];
                                    // Reads 8 KiB chunks until end of stream, so a reply of any
                                    // length is collected whole.
                                    for (int read = inputStream.read(buffer); read >= 0; read = inputStream.read(buffer)) {
                                        byteArrayOutputStream.write(buffer, 0, read);
                                    }
                                } catch (Throwable th) {
                                    AppUtils.closeSuppressed(inputStream, th);
                                    throw th;
                                }
                                AppUtils.closeSuppressed(inputStream, null);
                                result = byteArrayOutputStream.toByteArray();
                            }
                        } catch (Exception unused) {
                        } finally {
                            // Any exception during the exchange is swallowed, leaving result null
                            // and responseCode at its last value; the connection is always
                            // disconnected.
                            httpURLConnection.disconnect();
                        }
                        boolean success = false;
                        // A 4xx other than 429 counts as success here because the server did
                        // answer, so the failure count resets. For example, a 404 resets the
                        // count, while a 429, a 503 or a timeout (code still 0) adds a failure.
                        if (result != null || (400 <= responseCode && responseCode < 500 && responseCode != 429)) {
                            success = true;
                        }
                        long finishedAt = SystemClock.elapsedRealtime();
                        // Three failures in a row pause the remote lookups for 30 seconds.
                        synchronized (counter) {
                            // If the version changed while the request ran, this outcome is
                            // dropped and cannot reset or extend a newer state. With failureCount
                            // at 2, one more failure makes it 3, so failureCount returns to 0 and
                            // pausedUntil becomes now plus 30000 ms.
                            if (version == counter.version) {
                                if (success) {
                                    counter.failureCount = 0;
                                    counter.pausedUntil = 0L;
                                } else {
                                    int failures = counter.failureCount + 1;
                                    counter.failureCount = failures;
                                    if (failures >= 3) {
                                        counter.failureCount = 0;
                                        counter.pausedUntil = finishedAt + 30000;
                                    }
                                }
                            }
                        }
                    }
                    return result;
                default:
                    // The query bytes are sent unchanged in one UDP datagram to port 53 of each
                    // server.
                    byte[] wire = (byte[]) first;
                    boolean strict = ((Boolean) second).booleanValue();
                    // The same resolver over IPv4 and IPv6; the flag picks the alternate addresses.
                    byte[][] servers = {new byte[]{1, 1, 1, strict ? (byte) 3 : 1}, new byte[]{38, 6, 71, 0, 71, 0, 0, 0, 0, 0, 0, 0, 0, 0, 17, strict ? (byte) 19 : 17}};
                    // Servers are tried in order; the first usable reply returns at once and the
                    // remaining servers are skipped.
                    // The upstream-resolver setting, when set, takes the place of the fixed ones.
                    String upstream = System.getProperty("popporn.dns.upstream");
                    if (upstream != null)
                        servers = new byte[][]{InetAddress.getByName(upstream).getAddress()};
                    Iterator it = Arrays.asList(servers).iterator();
                    while (it.hasNext()) {
                        byte[] server = (byte[]) it.next();
                        try {
                            DatagramSocket datagramSocket = new DatagramSocket();
                            byte[] response = null;
                            try {
                                // Each server gets 2 s to answer before receive throws and the
                                // loop moves on to the next one.
                                datagramSocket.setSoTimeout(2000);
                                datagramSocket.send(new DatagramPacket(wire, wire.length, InetAddress.getByAddress(server), 53));
                                byte[] buffer = new byte[2048];
                                DatagramPacket datagramPacket = new DatagramPacket(buffer, 2048);
                                datagramSocket.receive(datagramPacket);
                                // A reply shorter than the 12-byte DNS header is ignored; longer
                                // replies are trimmed to their real length.
                                if (datagramPacket.getLength() >= 12) {
                                    response = Arrays.copyOf(buffer, datagramPacket.getLength());
                                }
                            } catch (Throwable th) {
                                AppUtils.closeSuppressed(datagramSocket, th);
                                throw th;
                            }
                            datagramSocket.close();
                            if (response != null) {
                                return response;
                            }
                        } catch (Exception unused) {
                        }
                    }
                    // Reaching this line means every server failed, so result, still null, is
                    // returned.
                    return result;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof FunctionReference) {
            FunctionReference functionReference = (FunctionReference) obj;
            // Two references are equal when name, signature, flags, arity, receiver and the
            // reflected owner class all match; the id is not compared.
            if (this.name.equals(functionReference.name) && this.signature.equals(functionReference.signature) && this.flags == functionReference.flags && this.arity == functionReference.arity && AppUtils.equalsNullSafe(this.receiver, functionReference.receiver) && reflect().equals(functionReference.reflect())) {
                return true;
            }
        } else if (obj instanceof FunctionReference) {
            FunctionReference reflected = this.reflected;
            if (reflected == null) {
                reflected = this;
                this.reflected = reflected;
            }
            return obj.equals(reflected);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        reflect();
        // Combines owner reflection, name and signature with the multiply-by-31 chain. Receiver
        // and arity are left out, which still keeps the hashes of equal objects equal, because
        // equals checks more fields.
        int result = reflect().hashCode() * 31;
        result = (this.name.hashCode() + result) * 31;
        return this.signature.hashCode() + result;
    }

    @Override
    public final String toString() {
        FunctionReference functionReference = this.reflected;
        if (functionReference == null) {
            functionReference = this;
            this.reflected = functionReference;
        }
        // Because reflected is only ever set to this, the branch below runs: "<init>" is described
        // as a constructor, and any other name as "function" followed by the name.
        if (functionReference != this) {
            return functionReference.toString();
        }
        String str = this.name;
        return "<init>".equals(str) ? "constructor (Kotlin reflection is not available)" : "function ".concat(str).concat(" (Kotlin reflection is not available)");
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Casting to the type variable T has no effect at run time, so the original throwable is
        // thrown as is. The RuntimeException return type lets callers write "throw rethrow(t)".
        throw (T) thrown;
    }
}
