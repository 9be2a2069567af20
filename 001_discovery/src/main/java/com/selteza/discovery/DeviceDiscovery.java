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
import org.json.JSONObject;
import org.json.JSONTokener;

public class DeviceDiscovery implements Runnable
{
    // The receive loop keeps running while this is set; cancel() clears it.
    private final AtomicBoolean running = new AtomicBoolean(true);
    /**
     * Group address built in run and reused by closeSocket to leave the same group.
     */
    InetSocketAddress socket_address;
    private MulticastSocket sock;
    /**
     * Holds only interfaces whose join succeeded, so closeSocket never tries to leave a group that
     * was never joined.
     */
    private ArrayList<NetworkInterface> interface_list;
    /**
     * An IOException outside the per-packet handling ends run after printing its stack trace:
     * creating the socket, listing interfaces, or a receive on a socket that cancel has closed.
     */
    @Override
    public void run()
    {
        try
        {
            final String multicast_addr = "239.255.255.250";
            final int multicast_port = 1900;
            final String accept_method = "NOTIFY";
            final String accept_notify_type = "urn:dom:device:type:";
            // Must match the whole USN. For example,
            // uuid:0123abcd-0000-1111-2222-333344445555::urn:dom:device:type: gives group 1 =
            // 0123abcd-0000-1111-2222-333344445555, while upper-case hex or text after the type
            // fails.
            final Pattern accept_usn_pattern = Pattern.compile(
                "uuid:([0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12})::" +
                accept_notify_type);
            long timeout = 5;
            socket_address = new InetSocketAddress(multicast_addr, multicast_port);
            interface_list = new ArrayList<NetworkInterface>();
            sock = new MulticastSocket(multicast_port);
            // The time to live affects only packets sent through this socket; the loops below only
            // join and receive.
            sock.setTimeToLive(2);
            // 5 seconds becomes 5000 ms, so receive gives up at least every 5 s with
            // SocketTimeoutException and the loop can recheck running on a quiet network.
            sock.setSoTimeout((int) TimeUnit.SECONDS.toMillis(timeout)); //millisecs
            
            // Repeats the interface scan, a second apart, until at least one interface has joined
            // the group or cancel() is called.
            while (interface_list.isEmpty() && running.get())
            {
                // A failed join only logs, so one bad interface does not stop the others from
                // joining.
                for (NetworkInterface network_interface : Collections.list(NetworkInterface.getNetworkInterfaces()))
                {
                    // Loopback is skipped; any other interface is tried.
                    if (!network_interface.isLoopback()){
                        System.out.println("Attempting to add " + network_interface.getName() + " to our interface set");
                        try {
                            sock.joinGroup(socket_address, network_interface);
                            interface_list.add(network_interface);
                        } catch (IOException ex) {
                            System.out.println("Failed to add " + network_interface.getName());
                        }
                    }

                }
                if (interface_list.isEmpty()) {
                    // Waits a second before rescanning, so a machine whose network is not up yet
                    // is polled rather than spun on.
                    LockSupport.parkNanos(TimeUnit.SECONDS.toNanos(1));
                }
            }


            byte[] buf = new byte[1000];
            DatagramPacket recv_packet = new DatagramPacket(buf, buf.length);
            System.out.println("Listening...");
            while(running.get()) {
                try {
                    // receive shrinks the packet length to the size of the last datagram; without
                    // this reset, a later and longer datagram would be cut to the earlier length.
                    recv_packet.setLength(buf.length); // reset recv_packet size to buf.length bytes
                    sock.receive(recv_packet);
                    try {
                        HttpMessageParser<HttpRequest> parser = new SSDPHttpRequestParser(new DatagramPacketInputBuffer(recv_packet));
                        // Only the request line and headers are parsed; any body in the datagram
                        // is not read.
                        HttpRequest req = parser.parse();
                        // reject request if not of proper method & notify type
                        if(!accept_method.equals(req.getRequestLine().getMethod()) || !req.containsHeader("NT") || !req.containsHeader("USN")){
                            continue;
                        }
                        String notify_type = req.getFirstHeader("NT").getValue();
                        if(!accept_notify_type.equals(notify_type)) {
                            continue;
                        }
                        String usn = req.getFirstHeader("USN").getValue();
                        Matcher usn_match = accept_usn_pattern.matcher(usn);
                        if(!usn_match.matches()){
                            continue;
                        }

                        String uuid = usn_match.group(1);
                        if (uuid == null) {
                            continue;
                        }
                        // The device's IP comes from the datagram's source address, not from
                        // anything in the message.
                        String ip = recv_packet.getAddress().getHostAddress();
                        // Runs on this thread, so each lookup delays the next receive by up to the
                        // 500 ms limits set in getName. A device with no usable name is skipped
                        // this time and heard again on its next announcement.
                        String name = getName(ip);
                        if (name == null || name.isEmpty()) {
                            continue;
                        }
                        System.out.println("Heard Device: " + name + "!");
                        final Device dev = new Device(name, ip, uuid, System.currentTimeMillis());
                        // foundDevice changes the list bound to the table, so it is queued onto
                        // the JavaFX thread.
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                Main.getContext().foundDevice(dev);
                            }
                        });
                    } catch (Exception e) {
                        // most likely the parser received invalid SSDP
                        e.printStackTrace();
                    }
                } catch (SocketTimeoutException e) {
                    // A timeout only ends this wait; the loop then checks running again.
                    e.printStackTrace();
                }
            }
            // Reached when running is cleared between receives. If cancel closes the socket during
            // a receive, receive throws a SocketException, which the outer catch handles instead.
            closeSocket();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void closeSocket() {
        // Makes a second call do nothing once the socket is closed; both cancel and the end of run
        // call this.
        if(sock != null && !sock.isClosed()) {
            try {
                for (NetworkInterface network_interface : interface_list)
                {
                    // An exception from one leave skips the remaining leaves, but finally still
                    // closes the socket.
                    sock.leaveGroup(socket_address, network_interface);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                sock.close();
            }

        }
    }

    public void cancel()
    {
        this.running.set(false);
        closeSocket();
    }
    /**
     * This simple SSDP parser is only intended to parse Request-Line HTTP messages
     * into HttpRequest objects
     */
    private class SSDPHttpRequestParser extends DefaultHttpRequestParser
    {
        SSDPHttpRequestParser(SessionInputBufferImpl inbuf)
        {
            // Reuses the stock HTTP/1.x request parser with a factory that builds a plain request
            // for any method name, so NOTIFY parses.
            super(inbuf, new BasicLineParser(), new SSDPHttpRequestFactory(), MessageConstraints.DEFAULT);
        }
    }
    private class SSDPHttpRequestFactory implements HttpRequestFactory
    {
        public HttpRequest newHttpRequest(RequestLine requestline) {
            return new BasicHttpRequest(requestline);
        }
        public HttpRequest newHttpRequest(String method, String uri) {
            return new BasicHttpRequest(method, uri);
        }
    }
    private class DatagramPacketInputBuffer extends SessionInputBufferImpl
    {
        DatagramPacketInputBuffer(DatagramPacket packet) {
            // The buffer is sized to the whole backing array, 1000 bytes here, and the bound
            // stream stops at getLength, so only the bytes actually received are read.
            super(new HttpTransportMetricsImpl(), packet.getData().length);
            this.bind(new ByteArrayInputStream(packet.getData(), 0, packet.getLength()));
        }
    }

    private String getName(String ip) {
        // Closing the client lets go of its connection.
        try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
            String url = "http://" + ip + ":2020/v1/system";
            RequestConfig.Builder cb = RequestConfig.custom();
            // The three 500 ms limits cover waiting for a connection from the pool, connecting,
            // and each read.
            cb.setConnectionRequestTimeout(500);
            cb.setConnectTimeout(500);
            cb.setSocketTimeout(500);
            HttpGet request = new HttpGet(url);
            request.setConfig(cb.build());
            HttpResponse resp = client.execute(request);
            HttpEntity entity = resp.getEntity();
            JSONObject json = new JSONObject(new JSONTokener(entity.getContent()));
            return json.getString("name");
        } catch (ConnectTimeoutException e) {
            System.out.println("Peer at " + ip + " timed out.");
        } catch (IOException e) {
          e.printStackTrace();
        }
        return null;
  }


}
