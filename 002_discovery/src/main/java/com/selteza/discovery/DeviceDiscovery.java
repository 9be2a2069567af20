package com.selteza.discovery;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;

import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestFactory;
import org.apache.http.HttpResponse;
import org.apache.http.RequestLine;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.config.MessageConstraints;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.io.DefaultHttpRequestParser;
import org.apache.http.impl.io.HttpTransportMetricsImpl;
import org.apache.http.impl.io.SessionInputBufferImpl;
import org.apache.http.io.HttpMessageParser;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicLineParser;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Listens for SSDP NOTIFY datagrams on the multicast group and reports each matching device to the
 * FX thread. Intended to run on its own thread until cancel() is called.
 */
public class DeviceDiscovery implements Runnable {

    /** is the server continuing to run? */
    private final AtomicBoolean running = new AtomicBoolean(true);

    /** multicast group address used to receive notification packets */
    InetSocketAddress socket_address;
    /** socket used to receive data */
    private MulticastSocket sock;
    /** list of all acceptable/available network interfaces */
    private ArrayList<NetworkInterface> interface_list;

    public void run() {
        try {

            // SSDP multicast destination address
            String multicast_addr = "239.255.255.250";
            // SSDP multicast port. The socket is also bound locally to this port, so only one
            // listener per host can bind it unless the OS allows address reuse.
            int multicast_port = 1900;

            String accept_method = "NOTIFY";
            String accept_notify_type = "urn:dom:device:type:";
            // matches() must cover the whole USN: "uuid:", a lowercase 8-4-4-4-12 hex UUID, "::",
            // then the NT value exactly. For example,
            // "uuid:01234567-89ab-cdef-0123-456789abcdef::urn:dom:device:type:" gives group 1 =
            // "01234567-89ab-cdef-0123-456789abcdef". Uppercase hex or a trailing suffix is
            // rejected.
            Pattern accept_usn_pattern = Pattern.compile("uuid:([0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12})::" + accept_notify_type);

            // Seconds; becomes a 5000 ms receive timeout below, so the running flag is rechecked
            // at least every 5 s.
            long timeout = 5;

            // create socket address from address/port strings
            socket_address = new InetSocketAddress(multicast_addr, multicast_port);

            // create an empty set to hold the network interfaces we end up using
            interface_list = new ArrayList<NetworkInterface>();

            // create and configure the multicast socket
            sock = new MulticastSocket(multicast_port);
            sock.setTimeToLive(2);
            sock.setSoTimeout((int)TimeUnit.SECONDS.toMillis(timeout));

            // wait for a valid network interface, scanning again each second, until cancel()
            while (interface_list.isEmpty() && running.get()) {
                for (NetworkInterface network_interface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    // Loopback is skipped; any other interface is tried.
                    if (!network_interface.isLoopback()) {
                        System.out.println("Attempting to add " + network_interface.getName() + " to our interface set");
                        try {
                            // Joining can fail per interface. That interface is left out of
                            // interface_list, so closeSocket never tries to leave a group it never
                            // joined.
                            sock.joinGroup(socket_address, network_interface);
                            // only add interfaces we actually joined the group properly on
                            interface_list.add(network_interface);
                        } catch (IOException ex) {
                            System.out.println("Failed to add " + network_interface.getName());
                        }
                    }
                }
                if (interface_list.isEmpty()) {
                    LockSupport.parkNanos(TimeUnit.SECONDS.toNanos(1));
                }
            }

            // buffer for incoming packet data
            byte[] buf = new byte[1000];

            DatagramPacket recv_packet = new DatagramPacket(buf, buf.length);
            HttpMessageParser<HttpRequest> parser;

            System.out.println("Listening...");

            while (running.get()) {
                try {
                    // receive() shrinks the packet length to the size of the last datagram.
                    // Without this reset, every later datagram would be cut to that size.
                    // Datagrams over 1000 bytes are truncated.
                    recv_packet.setLength(buf.length);
                    // Blocks until a datagram, the timeout, or a close from cancel(). A close
                    // throws a SocketException, which is not a SocketTimeoutException, so it skips
                    // the inner catch and ends the loop through the outer IOException catch.
                    sock.receive(recv_packet);

                    try {

                        // a fresh parser for every received packet
                        parser = new SSDPHttpRequestParser(new DatagramPacketInputBuffer(recv_packet));
                        HttpRequest request = parser.parse();

                        // we are looking for NOTIFY messages and not REQUEST messages
                        if (accept_method.equals(request.getRequestLine().getMethod())) {
                            // being lazy here--only continuing if the header fields we want
                            // exist in the received message
                            if (request.containsHeader("NT") && request.containsHeader("USN")) {
                                String notify_type = request.getFirstHeader("NT").getValue();
                                // we can bail and wait for the next if the notify_type doesnt
                                // match what we are specifically looking for
                                if (accept_notify_type.equals(notify_type)) {
                                    String usn = request.getFirstHeader("USN").getValue();
                                    // try to match the regular expression against the usn string
                                    Matcher usn_match = accept_usn_pattern.matcher(usn);
                                    // failure here should skip the notification
                                    if (usn_match.matches()) {
                                        String uuid = usn_match.group(1);
                                        if (uuid == null) {
                                            continue;
                                        }

                                        // try new REST API v2.0 end-point, then back off to v1 if that fails
                                        String ip = recv_packet.getAddress().getHostAddress();
                                        // Both lookups run on this thread and block receiving,
                                        // each for up to roughly 500 ms per timeout stage.
                                        // Datagrams arriving meanwhile wait in the socket's
                                        // receive buffer.
                                        String name = getName(ip, "v2", "device_name");
                                        if (name == null || name.isEmpty()) {
                                            name = getName(ip, "v1", "name");
                                        }

                                        // just a sanity check--any peer we find will have a valid name
                                        // otherwise, it's not a peer we are interested in.
                                        if (name != null && !name.isEmpty()) {
                                            System.out.println("Heard Device: " + name + "!");

                                            // construct device object and add to the list
                                            final Device dev = new Device(name, ip, uuid, System.currentTimeMillis());
                                            // invoked only on the FX thread
                                            Platform.runLater(new Runnable() {
                                                @Override public void run() {
                                                    Main.getContext().foundDevice(dev);
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // report exceptions during parsing and keep listening
                        e.printStackTrace();
                    }
                } catch (SocketTimeoutException e) {
                    // socket timeout is normal--don't throw an exception here
                    e.printStackTrace();
                }
            }
            // close the underlying socket before thread exit
            closeSocket();
        } catch ( IOException e ) {
            // a catch-all exception descends to here...
            e.printStackTrace();
        }
    }

    /**
     * Safe to call twice, from cancel() and again at the end of run(): the isClosed() check makes
     * the second call do nothing.
     */
    public void closeSocket() {
        if (sock != null && !sock.isClosed()) {
            try {
                // leave the multicast group on all joined interfaces
                for (NetworkInterface network_interface : interface_list) {
                    sock.leaveGroup(socket_address, network_interface);
                }
            } catch ( Exception e ) {
                e.printStackTrace();
            } finally {
                // close the multicast socket
                sock.close();
            }
        }
    }

    public void cancel() {
        running.set(false);
        // closing the socket is the only reasonable way to get the listening thread to close
        // itself out
        closeSocket();
    }


    /**
     * SSDP is HTTP carried over UDP. This parser reads the request line and headers from a single
     * datagram rather than a TCP stream.
     */
    private class SSDPHttpRequestParser extends DefaultHttpRequestParser {
        SSDPHttpRequestParser(SessionInputBufferImpl inbuf) {
            super(inbuf, new BasicLineParser(), new SSDPHttpRequestFactory(), MessageConstraints.DEFAULT);
        }
    }

    /**
     * Accepts any method name, including NOTIFY and M-SEARCH. HttpCore's default request factory
     * throws MethodNotSupportedException for methods it does not know.
     */
    private class SSDPHttpRequestFactory implements HttpRequestFactory {
        public HttpRequest newHttpRequest(RequestLine requestline) {
            return new BasicHttpRequest(requestline);
        }

        public HttpRequest newHttpRequest(String method, String uri) {
            return new BasicHttpRequest(method, uri);
        }
    }

    private class DatagramPacketInputBuffer extends SessionInputBufferImpl {
        DatagramPacketInputBuffer(DatagramPacket packet) {
            // The buffer is sized to the whole backing array. The bound stream is limited to
            // getLength(), so the parser only sees the bytes actually received.
            super(new HttpTransportMetricsImpl(), packet.getData().length);
            this.bind(new ByteArrayInputStream(packet.getData(), 0, packet.getLength()));
        }
    }

    private String getName(String ip, String rest_version, String key) {
        // A new client is built on every call and closed with its connection at the end of it.
        try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
            String url = "http://" + ip + ":2020/" + rest_version + "/system";
            // Each of the three timeouts below is 500 ms.
            RequestConfig.Builder config_builder = RequestConfig.custom();
            config_builder.setConnectionRequestTimeout(500);
            config_builder.setConnectTimeout(500);
            config_builder.setSocketTimeout(500);

            HttpGet request = new HttpGet(url);
            request.setConfig(config_builder.build());

            HttpResponse response = client.execute(request);
            // not doing anything other than bailing here on error
            if (response.getStatusLine().toString().contains("404")) {
                return null;
            }

            // get the response's content
            HttpEntity entity = response.getEntity();

            JSONObject json = new JSONObject(new JSONTokener(entity.getContent()));

            // A body that is not JSON or lacks the key throws JSONException; null is returned, so
            // the caller falls back to v1.
            return json.getString(key);
        } catch (ConnectTimeoutException e) {
            System.out.println("Peer at " + ip + " timed out.");
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

}
