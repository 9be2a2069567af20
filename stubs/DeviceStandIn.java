// Device stand-in, not a real device: serves a device's HTTP API on ADDRESS port 2020 and announces
// itself by SSDP NOTIFY to 239.255.255.250:1900 from ADDRESS every few seconds, until it is stopped.
// GET /v2/system answers {"device_name": NAME} (with v1: 404, as an older device does; with
// v2error: 500) and GET /v1/system answers {"name": NAME}. Without UUID it takes a random one.
// Single-file launch on the stand-in LAN:
//     stubs/lan/bin/java stubs/DeviceStandIn.java ADDRESS NAME [UUID] [v1 | v2error]

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class DeviceStandIn {

    public static void main(String[] args) throws Exception {
        InetAddress address = InetAddress.getByName(args[0]);
        String quoted_name = "\"" + args[1].replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        List<String> modes = Arrays.asList(args).subList(2, args.length);
        int v2_status = modes.contains("v1") ? 404 : modes.contains("v2error") ? 500 : 200;
        String uuid = args.length > 2 && !args[2].startsWith("v") ? args[2] : UUID.randomUUID().toString();

        HttpServer server = HttpServer.create(new InetSocketAddress(address, 2020), 0);
        server.createContext("/v2/system", exchange ->
                reply(exchange, v2_status, v2_status != 200 ? "{}" : "{\"device_name\": " + quoted_name + "}"));
        server.createContext("/v1/system", exchange ->
                reply(exchange, 200, "{\"name\": " + quoted_name + "}"));
        server.start();

        byte[] notify = ("NOTIFY * HTTP/1.1\r\n"
                + "HOST: 239.255.255.250:1900\r\n"
                + "NT: urn:dom:device:type:\r\n"
                + "NTS: ssdp:alive\r\n"
                + "USN: uuid:" + uuid + "::urn:dom:device:type:\r\n"
                + "\r\n").getBytes(StandardCharsets.US_ASCII);
        MulticastSocket sock = new MulticastSocket(new InetSocketAddress(address, 0));
        sock.setNetworkInterface(NetworkInterface.getByInetAddress(address));
        System.out.println("Device " + args[1] + " at " + args[0] + ", uuid " + uuid);
        while (true) {
            sock.send(new DatagramPacket(notify, notify.length, InetAddress.getByName("239.255.255.250"), 1900));
            Thread.sleep(3000);
        }
    }

    private static void reply(HttpExchange exchange, int status, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
