/*
 * Exercises Main end to end in one JVM: the FX toolkit starts once, a single Main shows one Stage,
 * and ordered tests act on that shared state, so each relies on what earlier ones left (test 5
 * clicks the Old Box row from test 4, and test 6 stops the app, so it must stay last). Every read
 * or change of scene nodes goes through onFx, which runs a callable on the FX thread and blocks
 * for its result, or through waitFor, which repeats such a check until it yields a value. Devices
 * arrive by direct foundDevice calls, from DeviceStandIn processes, or from single SSDP NOTIFY
 * datagrams sent from 10.99.0.2.
 */
package com.selteza.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Runs this module's program, its own Main with its own DeviceDiscovery, on the stand-in LAN in the
 * order of a session: start, troubleshoot, the device table, stand-in devices, close.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DiscoveryTest {

    /**
     * Relative to the working directory, so it points at the stubs folder beside this module.
     */
    private static final Path STUBS = Paths.get("..", "stubs");
    /**
     * One instance for every test; stopEndsTheDiscoveryThread stops it, after which no other test
     * can use it.
     */
    private static final Main app = new Main();
    /**
     * Collected so stopStandIns can end every launched process, even when a test fails midway.
     */
    private static final List<Process> stand_ins = new ArrayList<>();
    private static Stage stage;

    @BeforeAll
    static void startProgram() throws Exception {
        // Starts the FX toolkit with nothing to run; it may be started only once per JVM, which is
        // why it sits in a static BeforeAll.
        Platform.startup(() -> { });
        // The Stage is created and started on the FX thread, since JavaFX requires windows to be
        // built there.
        onFx(() -> {
            stage = new Stage();
            app.start(stage);
            return null;
        });
    }

    @AfterAll
    static void stopStandIns() throws Exception {
        for (Process stand_in : stand_ins) {
            stand_in.destroy();
            // Waiting after destroy means no launched process outlives the test run.
            stand_in.waitFor();
        }
    }

    @Test
    @Order(1)
    void startOpensTheWindowSearching() throws Exception {
        assertTrue(stage.isShowing());
        // The expected suffix is a space plus the app.version system property, which the build
        // must set.
        assertTrue(stage.getTitle().endsWith(" " + System.getProperty("app.version")), stage.getTitle());
        assertTrue(onFx(() -> !node("#device_table").isVisible() && node("#searching_label").isVisible()));
    }

    @Test
    @Order(2)
    void troubleshootShowsTheBuildHash() throws Exception {
        String hash;
        try (InputStream in = Main.class.getClassLoader().getResourceAsStream("gitver.txt")) {
            hash = new String(in.readAllBytes(), StandardCharsets.US_ASCII).trim();
        }
        // Needs at least seven lowercase hex digits, so an empty or missing hash fails here rather
        // than in the label check.
        assertTrue(hash.matches("[0-9a-f]{7,}"), "gitver.txt holds " + hash);
        onFx(() -> click(node("#troubleshoot")));
        // The dialog is another window, so every open window's scene is searched and the first one
        // holding a .gitversion node wins.
        Label build = waitFor(() -> Window.getWindows().stream()
                .map(window -> (Label) window.getScene().lookup(".gitversion"))
                .filter(label -> label != null).findFirst().orElse(null));
        assertEquals("Build: " + hash, build.getText().trim());
    }

    @Test
    @Order(3)
    void tableKeepsOneRowPerUuidUntilTheDeviceGoesUnheard() throws Exception {
        // The table reference is taken on the FX thread once and reused inside later checks, which
        // also run there.
        TableView<Device> table = onFx(DiscoveryTest::table);
        long now = System.currentTimeMillis();
        found(new Device("Deck", "10.99.0.7", "deck", now), new Device("Mixer", "10.99.0.8", "mixer", now));
        waitFor(() -> table.isVisible() && cellShows("Deck"));
        // a known uuid with another name and address: its own row changes
        found(new Device("Deck B", "10.99.0.9", "deck", now));
        // cellShows reads rendered cell text, so this waits for the row to be redrawn, not only
        // for the item to change.
        waitFor(() -> cellShows("Deck B") && cellShows("10.99.0.9"));
        // Exact order: the deck row keeps its first place, so the update changed the existing row
        // instead of adding a new one.
        assertEquals(List.of("deck Deck B 10.99.0.9", "mixer Mixer 10.99.0.8"), onFx(DiscoveryTest::rows));

        // last heard over 12 s ago: the monitor drops it; with none left the window searches again
        found(new Device("Deck B", "10.99.0.9", "deck", now - 13000));
        // 13000 ms puts the last sighting 13 s back, past the 12 s limit, so only the mixer row
        // should remain.
        waitFor(() -> rows().equals(List.of("mixer Mixer 10.99.0.8")));
        assertTrue(onFx(table::isVisible));
        found(new Device("Mixer", "10.99.0.8", "mixer", now - 13000));
        waitFor(() -> rows().isEmpty() && !table.isVisible() && node("#searching_label").isVisible());
    }

    @Test
    @Order(4)
    void standInDevicesAreListedAndOtherAnnouncementsAreNot() throws Exception {
        // Random uuids keep these rows from matching anything left over in the table.
        String box = UUID.randomUUID().toString();
        String old_box = UUID.randomUUID().toString();
        startStandIn("10.99.0.2", "Stage Box", box);
        startStandIn("10.99.0.3", "Old Box", old_box, "v1");
        // its /v2/system fails with 500, so 2.0 has to fall back to /v1/system
        String odd_box = UUID.randomUUID().toString();
        startStandIn("10.99.0.4", "Odd Box", odd_box, "v2error");
        // Each row text is uuid, name and ip as built by rows(); all three devices must be listed.
        waitFor(() -> rows().containsAll(List.of(box + " Stage Box 10.99.0.2", old_box + " Old Box 10.99.0.3",
                odd_box + " Odd Box 10.99.0.4")));

        // from the address where Stage Box answers, so only the filter can keep these out
        String foreign = UUID.randomUUID().toString();
        String last = UUID.randomUUID().toString();
        // The first NOTIFY has a foreign NT; the second has the right NT but extra text after it
        // in the USN.
        announce("urn:other:device:type:", "uuid:" + foreign + "::urn:other:device:type:");
        announce("urn:dom:device:type:", "uuid:" + foreign + "::urn:dom:device:type:more");
        announce("urn:dom:device:type:", "uuid:" + last + "::urn:dom:device:type:");
        // announcements are handled in turn: once the last is listed, the two before it are done
        waitFor(() -> rows().contains(last + " Stage Box 10.99.0.2"));
        // Set equality fails if either foreign announcement added a row, and needs no order among
        // the rows.
        assertEquals(Set.of(box + " Stage Box 10.99.0.2", old_box + " Old Box 10.99.0.3",
                odd_box + " Odd Box 10.99.0.4", last + " Stage Box 10.99.0.2"), new HashSet<>(onFx(DiscoveryTest::rows)));
        // lookups are made one at a time, and each lets go of its connection when it is done
        long open = lookupConnections();
        // At most one is allowed, for a lookup that may still be running when the table is read.
        assertTrue(open <= 1, open + " connections to port 2020 left open");
    }

    @Test
    @Order(5)
    void openSendsTheBrowserToTheDevice() throws Exception {
        Path opened = STUBS.resolve("browser").resolve("opened");
        // Lines already in the file are counted so that only lines written after this click can
        // satisfy the wait.
        long before = Files.exists(opened) ? Files.readAllLines(opened).size() : 0;
        // Finds the button cell whose item is Old Box's address; waitFor keeps looking while it is
        // still null.
        Button open = waitFor(() -> node("#device_table").lookupAll(".table-cell").stream()
                .map(cell -> (TableCell<?, ?>) cell)
                .filter(cell -> cell.getGraphic() instanceof Button && "10.99.0.3".equals(cell.getItem()))
                .map(cell -> (Button) cell.getGraphic()).findFirst().orElse(null));
        onFx(() -> click(open));
        waitFor(() -> Files.exists(opened)
                && Files.readAllLines(opened).stream().skip(before).anyMatch("http://10.99.0.3"::equals));
    }

    @Test
    @Order(6)
    void stopEndsTheDiscoveryThread() throws Exception {
        // The thread is private to Main, so it is read by reflection from the instance that
        // Main.getContext returns.
        Field field = Main.class.getDeclaredField("discoverer_thread");
        field.setAccessible(true);
        Thread discoverer = (Thread) field.get(Main.getContext());
        assertTrue(discoverer.isAlive());
        // Run in another thread and failed if stop takes longer than 10 s, so a stop that hangs
        // cannot hang the suite.
        assertTimeoutPreemptively(Duration.ofSeconds(10), app::stop);
        assertFalse(discoverer.isAlive());

        // closed before the discovery thread has made its socket: the thread ends at once
        DeviceDiscovery cancelled = new DeviceDiscovery();
        // cancel is called before the thread starts, so run begins already cancelled.
        cancelled.cancel();
        Thread early = new Thread(cancelled);
        early.start();
        // Waits up to 10 s; a thread still alive after that fails the next assertion.
        early.join(10000);
        assertFalse(early.isAlive());
    }

    private static void startStandIn(String... args) throws Exception {
        // Launches the JDK's own java on the source file, using single-file source launch;
        // arguments follow as ADDRESS NAME [UUID] [mode].
        List<String> command = new ArrayList<>(List.of(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                STUBS.resolve("DeviceStandIn.java").toString()));
        command.addAll(List.of(args));
        // Output and errors of every process are appended to one log under target.
        stand_ins.add(new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/stand-ins.log"))).start());
    }

    private static void announce(String notify_type, String usn) throws Exception {
        // Builds an ssdp:alive NOTIFY with the given NT and USN, ending in a blank line as
        // HTTP-style headers require.
        byte[] notify = ("NOTIFY * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nNT: " + notify_type
                + "\r\nNTS: ssdp:alive\r\nUSN: " + usn + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
        InetAddress from = InetAddress.getByName("10.99.0.2");
        try (MulticastSocket sock = new MulticastSocket(new InetSocketAddress(from, 0))) {
            sock.setNetworkInterface(NetworkInterface.getByInetAddress(from));
            sock.send(new DatagramPacket(notify, notify.length, InetAddress.getByName("239.255.255.250"), 1900));
        }
    }

    /** Established connections to port 2020 (07E4) in this namespace's TCP tables. */
    private static long lookupConnections() throws Exception {
        long open = 0;
        for (String table : List.of("/proc/self/net/tcp", "/proc/self/net/tcp6")) {
            // Each row after the header splits into fields; field 2 is the remote address:port in
            // hex and field 3 the state, where 01 means established.
            open += Files.readAllLines(Paths.get(table)).stream().skip(1).map(line -> line.trim().split("\\s+"))
                    .filter(field -> field[2].endsWith(":07E4") && field[3].equals("01")).count();
        }
        return open;
    }

    private static void found(Device... found) throws Exception {
        onFx(() -> {
            for (Device device : found) {
                // Calls foundDevice on the FX thread, one device after another, as the table
                // expects.
                Main.getContext().foundDevice(device);
            }
            return null;
        });
    }

    private static Node node(String selector) {
        return stage.getScene().lookup(selector);
    }

    @SuppressWarnings("unchecked")
    private static TableView<Device> table() {
        // Unchecked cast: the node with id device_table is taken to be a TableView of Device.
        return (TableView<Device>) node("#device_table");
    }

    /**
     * Reads the model items, not the cells, so it sees rows whether or not they are drawn.
     */
    private static List<String> rows() {
        return table().getItems().stream()
                .map(device -> device.getUuid() + " " + device.getName() + " " + device.getIp())
                .collect(Collectors.toList());
    }

    private static boolean cellShows(String text) {
        return node("#device_table").lookupAll(".table-cell").stream()
                .anyMatch(cell -> text.equals(((TableCell<?, ?>) cell).getText()));
    }

    private static Void click(Node target) {
        // A single primary-button click fired straight at the node, with no hit testing on screen
        // coordinates.
        Event.fireEvent(target, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, false, null));
        // Returns Void so click can serve as a Callable for onFx.
        return null;
    }

    private static <T> T onFx(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        // Must be called off the FX thread: called on it, get would block the only thread that can
        // run the task, until the timeout.
        Platform.runLater(task);
        // Waits 10 s at most; an exception thrown by call comes back wrapped in
        // ExecutionException.
        return task.get(10, TimeUnit.SECONDS);
    }

    /** Runs check on the FX thread until it gives something other than null or false, for 20 s at most. */
    private static <T> T waitFor(Callable<T> check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            T value = onFx(check);
            // Null and false both mean not yet, so a check may return a boolean or the object it
            // found.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            assertTrue(System.currentTimeMillis() < end, "timed out waiting");
            // Polls every 100 ms; with 20 s allowed, that is about 200 tries before the assertion
            // fails.
            Thread.sleep(100);
        }
    }
}
