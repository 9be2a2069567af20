package com.selteza.discovery;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.util.Callback;

/**
 * JavaFX application and FXML controller. initialize() runs on the controller instance FXMLLoader
 * creates, which need not be the instance launch() creates. start() and stop() therefore go
 * through the static context to reach the discoverer thread and device list.
 */
public class Main extends Application implements Initializable {

    @FXML
    private TableView<Device> device_table;

    @FXML
    private TableColumn<Device, String> name_column;
    @FXML
    private TableColumn<Device, String> ip_column;
    @FXML
    private TableColumn<Device, String> link_column;

    @FXML
    private Label searching_label;
    @FXML
    private Label search_label;

    @FXML
    private ImageView indeterminate_progress;
    @FXML
    private ImageView table_progress;

    @FXML
    private Button troubleshoot;

    // static reference to stash off the context
    private static Main context;

    // private global to hold the list of discovered devices in the table view
    private final ObservableList<Device> devices = FXCollections.observableArrayList();

    // the background discoverer and its execution thread object--create private instances
    // because the only things accessing these are the main Device Discovery thread and
    // the main Controller thread
    private final DeviceDiscovery discoverer = new DeviceDiscovery();
    /**
     * A thread can be started only once, so start() must run only once per controller.
     */
    private final Thread discoverer_thread = new Thread(discoverer);

    // timer for monitoring device timeouts
    public Timer timer = new Timer(true);

    private static String GIT_HASH = "master";
    private static final String APP_VERSION = "2.0";

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // initialize static context
        context = this;

        // bind table columns to method properties of the device object
        name_column.setCellValueFactory(new PropertyValueFactory<Device, String>("name"));
        name_column.setReorderable(false);
        ip_column.setCellValueFactory(new PropertyValueFactory<Device, String>("ip"));
        ip_column.setReorderable(false);

        // apply the getter/factory method rather than deriving from a property
        link_column.setCellValueFactory(new PropertyValueFactory<Device, String>("ip"));
        link_column.setCellFactory(new HyperlinkButtonCellFactory());
        link_column.setReorderable(false);

        // bind the observable list to the table object constructed via fxml
        device_table.setItems(devices);

        // on startup, we are not showing the table or device progress image and
        // instead are showing the indefinite .gif search indicator
        hideTable();

        setGitVer();

        troubleshoot.setOnMouseClicked(new EventHandler<MouseEvent>() {
            public void handle(MouseEvent event) {

                showTroubleshootInfo();

            } // EventHandler
        });
    }//init

    private void setGitVer() {
        try {
            URL git =
                    this.getClass().getClassLoader().getResource("gitver.txt");
            BufferedReader in = new BufferedReader(new InputStreamReader(git.openStream()));
            String inputLine = in.readLine();

            in.close();

            if (inputLine != null) {
                // GIT_HASH is static, so this write is shared by every instance. Any failure,
                // including a missing file (null URL), leaves "master".
                GIT_HASH = inputLine.trim();
            }
        } catch (Exception e) {
            System.out.println("Git version file not found!... default value is master!");
        }

    }//set_git_ver

    @Override
    public void start (Stage primaryStage) throws Exception {
        URL layout = this.getClass().getClassLoader().getResource("layout.fxml");
        URL icon = this.getClass().getClassLoader().getResource("icon.png");
        // With a missing resource the window is never shown and neither the timer nor the
        // discovery thread starts.
        if (layout == null || icon == null) {
            return;
        }

        // Loading the FXML runs initialize() and sets context, which the lines below depend on.
        Parent root = FXMLLoader.load(layout);

        primaryStage.setTitle("Selteza Discovery " + APP_VERSION);
        primaryStage.setScene(new Scene(root, 450, 500));
        primaryStage.setResizable(false);
        primaryStage.getIcons().add(new Image(icon.toExternalForm()));
        primaryStage.show();

        // schedule the table timeout timer
        timer.schedule(new DeviceMonitor(), 1000);

        // startup the discovery thread as a daemon
        context.discoverer_thread.setDaemon(true);
        context.discoverer_thread.start();

    }//start

    @Override
    public void stop() throws Exception {
        // stop and join the discovery thread
        context.discoverer.cancel();
        // Returns once run() exits. cancel() closes the socket, which unblocks receive() right
        // away instead of waiting out the 5 s timeout.
        context.discoverer_thread.join();
    }//stop

    public static void main(String[] args) {
        launch(args);
    }//main

    /**
     * Get the Main application context, used mostly to access the discoverer and device data
     * @return Main application context
     */
    public static Main getContext() {
        return context;
    }//getContext

    /**
     * Show the device table and hide the search indicator
     */
    public void showTable() {
        // removeTimeouts() calls this every second, so the guard keeps repeated calls from
        // touching the controls again.
        if (device_table.isVisible()) {
            return;
        }

        searching_label.setVisible(false);
        indeterminate_progress.setVisible(false);
        table_progress.setVisible(true);
        search_label.setVisible(true);

        device_table.setVisible(true);
    }//showTable

    public void hideTable() {
        if (!device_table.isVisible()) {
            return;
        }

        searching_label.setVisible(true);
        indeterminate_progress.setVisible(true);

        table_progress.setVisible(false);
        search_label.setVisible(false);

        device_table.setVisible(false);
    }//hideTable

    /**
     * Runs on the FX thread only. Devices are matched by UUID, so a device whose IP or name
     * changed updates its existing row instead of adding a new one.
     */
    public void foundDevice(Device found_dev) {
        // first check to see if this device exists in the list
        // if it does, just update the name/ip and add the new last seen time
        for (Device d : devices) {
            if (d.getUuid().equals(found_dev.getUuid())) {
                // update the device 'last seen' field
                d.setSeen(found_dev.lastSeen());
                // update the name and ip fields--if name/ip change, you have to reset the items
                // in the observable list for the table view to notice the update--multiple update
                // calls in a row will generate errors due to the table view not having been given
                // a chance to sync the change--this single update for name/ip/seen should be fine
                if (!d.getIp().equals(found_dev.getIp()) || !d.getName().equals(found_dev.getName())) {
                    d.setName(found_dev.getName());
                    d.setIp(found_dev.getIp());
                    // Setting the same object at its index fires a replace change, which is what
                    // makes the table redraw the new name or IP.
                    devices.set(devices.indexOf(d), d);
                }
                // we found the device, exit the search
                return;
            }
        }

        devices.add(found_dev);
    }//foundDevice

    /**
     * Item factory for creating Hyperlink button cells in the table. Since we don't need to produce
     * a bind to a property, and we just produce bindings based on the rows, another version of the
     * factory could be constructed that takes static parameters for the action and string name of the
     * link button.
     */
    private class HyperlinkButtonCellFactory implements
            Callback<TableColumn<Device, String>, TableCell<Device, String>> {
        public TableCell<Device, String> call(TableColumn<Device, String> arg) {
            return new TableCell<Device, String>() {
                private Button button = new Button("Open");

                // Cells are recycled across rows, so the handler is replaced on every update to
                // capture the current row's ip.
                protected void updateItem(final String ip, boolean empty) {
                    super.updateItem(ip, empty);
                    if (!empty) {
                        button.setOnMouseClicked(new EventHandler<MouseEvent>() {
                            public void handle(MouseEvent event) {
                                Main.getContext().getHostServices().showDocument("http://" + ip);
                            }//handle
                        });
                        setGraphic(button);
                    } else {
                        // clear the event handler... if updateItem is called with no item,
                        // this operation is of no-op
                        button.setOnMouseClicked(null);
                        setGraphic(null);
                    }//if
                }//updateItem
            };
        }//call
    }//HyperlinkButtonCellFactory

    private void removeTimeouts() {
        ArrayList<Device> removeList = new ArrayList<Device>();

        for (Device dev : devices) {
            // if we haven't seen the device in the last 12 seconds, signal it should be removed
            if (System.currentTimeMillis() - dev.lastSeen() > 12000) {
                removeList.add(dev);
            }
        }

        // Removal happens after the loop because removing from the list while iterating it would
        // throw ConcurrentModificationException.
        devices.removeAll(removeList);
        removeList.clear();

        if (devices.isEmpty()) {
            hideTable();
        } else {
            showTable();
        }
    }//removeTimeouts

    /**
     * One-shot task that reschedules itself only after removeTimeouts() has run on the FX thread.
     * Checks therefore never overlap, and the period is 1 s plus any FX queue delay.
     */
    private class DeviceMonitor extends TimerTask {
        public void run() {
            //invoked only on the FX thread
            Platform.runLater(new Runnable() {
                public void run() {
                    Main.getContext().removeTimeouts();

                    // reschedule this timer
                    timer.schedule(new DeviceMonitor(), 1000);
                }//run
            });
        }//run
    }//DeviceMonitor

    private void showTroubleshootInfo() {
        URL styleSheet = this.getClass().getClassLoader().getResource("main.css");
        URL icon = this.getClass().getClassLoader().getResource("icon.png");
        URL info = this.getClass().getClassLoader().getResource("custom_info.png");
        // Without any of the three resources the dialog is silently not shown.
        if (styleSheet == null || icon == null || info == null) {
            return;
        }

        // create a new alert with the information type
        Alert alert = new Alert(Alert.AlertType.INFORMATION);

        // add css to the dialog pane
        alert.getDialogPane().getStylesheets().add(styleSheet.toExternalForm());

        // set the dialog window icon
        Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
        stage.getIcons().add(new Image(icon.toExternalForm()));

        alert.getDialogPane().setPrefSize(420, 500);

        // replace the ok button with a close button
        alert.getButtonTypes().setAll(new ButtonType("Close"));

        GridPane header = new GridPane();
        GridPane body = new GridPane();

        header.setPadding(new Insets(10));
        header.getStyleClass().add("custom-header");
        header.add(new ImageView(
                        info.toExternalForm()),
                0, 0);
        header.add(new Label("  Troubleshooting Information"), 1, 0);

        Label gitver = new Label("   Build: " + GIT_HASH);
        gitver.getStyleClass().add("gitversion");

        String text =
                "If no devices were discovered on the network, please ensure\n" +
                        "the following:\n\n" +
                        "  1. This computer and at least one device are connected to\n" +
                        "      the same network.\n\n" +
                        "  2. The network supports DHCP or the device has been\n" +
                        "      properly configured with a valid static IP address and\n" +
                        "      gateway.\n\n" +
                        "  3. The network allows SSDP communication and multicast\n" +
                        "      traffic to 239.255.255.250:1900.\n\n\n\n" +
                        "For technical support:\n" +
                        "Help Center: https://support.vendor.example\n" +
                        "Email: techsupport@vendor.example";
        TextArea helpText = new TextArea(text);

        helpText.setEditable(false);
        body.setPadding(new Insets(5));
        helpText.setPrefSize(400, 540);
        gitver.setPrefSize(500, 15);
        body.add(helpText, 0, 0);
        body.add(gitver, 0, 2);


        alert.setTitle("Troubleshooting");

        alert.getDialogPane().setHeader(header);
        alert.getDialogPane().setContent(body);

        // Non-modal and non-blocking; each click opens another dialog.
        alert.show();


    }//showTroubleShootInfo
}//main
