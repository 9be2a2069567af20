/*
 * Runs the JavaFX window that lists discovered devices and starts background discovery.
 * initialize, run when FXMLLoader loads the layout, wires the table to an observable device list
 * and stores its instance in the static context; start and stop then reach the discovery thread
 * through that context. DeviceDiscovery calls foundDevice on the FX thread to add or update a row
 * keyed by uuid. DeviceMonitor runs once a second and drops rows not heard from for over 12 s,
 * then switches between the table and the searching view.
 */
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

public class Main extends Application implements Initializable{
    @FXML private TableView<Device> device_table;
    @FXML private TableColumn<Device,String> name_column;
    @FXML private TableColumn<Device,String> ip_column;
    @FXML private TableColumn<Device,String> link_column;
    @FXML private Label searching_label;
    @FXML private Label search_label;
    @FXML private ImageView indeterminate_progress;
    @FXML private ImageView table_progress;
    @FXML private Button troubleshoot;



    /**
     * Set in initialize and read by start, stop, the discovery callback and the link cells;
     * getContext returns null until the layout has loaded.
     */
    private static Main context;
    /**
     * Bound to device_table in initialize and changed only on the FX thread, by foundDevice and
     * removeTimeouts.
     */
    private final ObservableList<Device> devices = FXCollections.observableArrayList();
    private final DeviceDiscovery discoverer = new DeviceDiscovery();
    /**
     * Made a daemon in start, so this thread alone does not keep the JVM alive; stop still joins
     * it.
     */
    private final Thread discoverer_thread = new Thread(discoverer);
    /**
     * A daemon timer thread that runs DeviceMonitor; the task moves its real work onto the FX
     * thread.
     */
    public Timer timer = new Timer(true);

    /**
     * Stays "master" unless setGitVer reads a first line from gitver.txt; shown as the build in
     * the troubleshooting dialog.
     */
    private static String GIT_HASH = "master";
    private static final String APP_VERSION = "1.0";
    public void initialize(URL location, ResourceBundle resources) {
        context = this;
        name_column.setCellValueFactory(
                new PropertyValueFactory<Device,String>("name"));
        name_column.setReorderable(false);
        ip_column.setCellValueFactory(
                new PropertyValueFactory<Device,String>("ip"));
        ip_column.setReorderable(false);
        // The link column's value is also the ip, so each button cell receives the address to
        // open.
        link_column.setCellValueFactory(
                new PropertyValueFactory<Device,String>("ip"));

        link_column.setCellFactory(new HyperlinkButtonCellFactory());
        link_column.setReorderable(false);

        device_table.setItems(devices);
        // Puts the window in its searching state; hideTable does nothing if the table is already
        // hidden.
        hideTable();
        //get Git Revision
        setGitVer();

        troubleshoot.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                showTroubleshootInfo();
            }
        });
    }

    private void setGitVer(){
        try {
            // A missing resource gives null here, and the resulting exception falls to the catch,
            // leaving "master".
            URL git = getClass().getClassLoader().getResource("gitver.txt");

            BufferedReader in = new BufferedReader(new InputStreamReader(
                    git.openStream()));

            String inputLine = in.readLine();

            in.close();

            if(inputLine != null)
                GIT_HASH = inputLine.trim();

        } catch (Exception e){
            System.out.println("Git version file not found!... default value is master!");
        }
    }

    @Override
    public void start(Stage primaryStage) throws Exception{
        URL layout = getClass().getClassLoader().getResource("layout.fxml");
        URL icon = getClass().getClassLoader().getResource("icon.png");

        // If either resource is missing, the window is never shown and neither the monitor nor
        // discovery is started.
        if(layout == null || icon == null)
            return;

        // start reaches the thread through context rather than this, so it relies on this load
        // having run initialize.
        Parent root = FXMLLoader.load(layout);
        primaryStage.setTitle("TASCAM DISCOVERY " + APP_VERSION);
        primaryStage.setScene(new Scene(root, 450, 500));
        primaryStage.setResizable(false);
        primaryStage.getIcons().add(new Image(icon.toExternalForm()));
        primaryStage.show();

        //execute monitor thread with a delay
        timer.schedule(new DeviceMonitor(), 1000);

        //start devicediscovery thread
        context.discoverer_thread.setDaemon(true);
        // The first monitor check comes one second after the window shows; discovery may then
        // spend repeated one-second scans before any interface joins.
        context.discoverer_thread.start();
    }

    @Override
    public void stop() throws Exception {
        context.discoverer.cancel();
        // cancel closes the socket, so a blocked receive ends at once and join does not wait out
        // the 5 s receive timeout.
        context.discoverer_thread.join();
    }

    public static void main(String[] args) {
        launch(args);
    }

    public static Main getContext() {
        return context;
    }

    public void showTable()
    {
        // The early return lets removeTimeouts call this every second without resetting the view
        // each time.
        if(device_table.isVisible())
            return;

        searching_label.setVisible(false);
        indeterminate_progress.setVisible(false);
        table_progress.setVisible(true);
        search_label.setVisible(true);
        device_table.setVisible(true);
    }
    public void hideTable()
    {
        if(!device_table.isVisible())
            return;

        searching_label.setVisible(true);
        indeterminate_progress.setVisible(true);
        table_progress.setVisible(false);
        search_label.setVisible(false);
        device_table.setVisible(false);
    }
    /**
     * Matches by uuid: a known device gets its last-seen time refreshed and, if its name or ip
     * changed, is rewritten in place; an unknown uuid is appended. For example, the same uuid
     * heard from a new ip updates its row instead of adding a second one.
     */
    public void foundDevice(Device found_dev) {

        for (Device d : devices) {
            if (d.getUuid().equals(found_dev.getUuid())){
                d.setSeen(found_dev.lastSeen());
                if(!d.getIp().equals(found_dev.getIp()) || !d.getName().equals(found_dev.getName())){
                    d.setName(found_dev.getName());
                    d.setIp(found_dev.getIp());
                    // Setting the element to itself fires a replace change so the table redraws
                    // the row; this list was made without an extractor, so edits inside an element
                    // do not notify it.
                    devices.set(devices.indexOf(d), d);
                }
                return;
            }
        }
        devices.add(found_dev);
    }

    /**
     * Collects first and removes afterwards, so devices is not changed while it is being iterated.
     */
    private void removeTimeouts() {
        ArrayList<Device> removeList = new ArrayList<Device>();
        //add all devices that have not been seen within the last 12000ms (12sec)
        for(Device dev : devices)
        {
            // The test is strictly greater than 12000 ms, so a device last seen exactly 12000 ms
            // ago is kept until the next one-second check.
            if((System.currentTimeMillis() - dev.lastSeen()) > 12000)
                removeList.add(dev);
        }
        //remove all devices that haven't been seen within 12 seconds
        devices.removeAll(removeList);
        //clear removeList
        removeList.clear();

        // Runs on every check, so an empty list shows the searching labels and any other list
        // shows the table.
        if(devices.isEmpty())
            hideTable();
        else
            showTable();
    }

    /**
     * A one-shot task that schedules its successor after removeTimeouts has run on the FX thread,
     * so checks are spaced a second apart and never overlap.
     */
    private class DeviceMonitor extends TimerTask {
        @Override
        public void run() {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    getContext().removeTimeouts();
                    timer.schedule(new DeviceMonitor(), 1000);
                }
            });
        }
    }

    private class HyperlinkButtonCellFactory implements Callback<TableColumn<Device,String>, TableCell<Device,String>> {
        @Override
        public TableCell<Device, String> call(TableColumn<Device, String> arg) {
            return new TableCell<Device,String>() {
                // Cells are reused across rows, so this single button gets a fresh handler with
                // the current ip on each update.
                private Button button = new Button("Open");
                @Override
                protected void updateItem(final String ip, boolean empty) {
                    super.updateItem(ip, empty);
                    if (!empty) {
                        button.setOnMouseClicked( new EventHandler<MouseEvent>() {
                            @Override
                            public void handle(MouseEvent event) {
                                // Opens the device's address in the default browser through the
                                // application's host services.
                                getContext().getHostServices().showDocument("http://" + ip);
                            }
                        });
                        setGraphic(button);
                    }
                    else
                    {
                        // An empty cell drops its handler and graphic, so a recycled cell shows no
                        // button on a blank row.
                        button.setOnMouseClicked(null);
                        setGraphic(null);
                    }
                }
            };
        }
    }

    private void showTroubleshootInfo()
    {
        URL styleSheet = getClass().getClassLoader().getResource("main.css");
        URL icon = getClass().getClassLoader().getResource("icon.png");
        URL info = getClass().getClassLoader().getResource("custom_info.png");
        // If any of the three resources is missing, no dialog appears.
        if(styleSheet == null || icon == null || info == null)
            return;

        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.getDialogPane().getStylesheets().add(styleSheet.toExternalForm());
        // The alert's own window, cast so the app icon can be added to it.
        Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
        stage.getIcons().add(new Image(icon.toExternalForm()));
        alert.getDialogPane().setPrefSize(420, 500);
        alert.getButtonTypes().setAll(new ButtonType("Close"));
        GridPane header = new GridPane();
        GridPane body = new GridPane();
        header.setPadding(new Insets(10));
        header.getStyleClass().add("custom-header");
        header.add(new ImageView(info.toExternalForm()),0,0);
        header.add(new Label("  Troubleshooting Information"),1,0);
        Label gitver = new Label("   Build: " + GIT_HASH);
        gitver.getStyleClass().add("gitversion");
        TextArea helpText = new TextArea("If no devices were discovered on the network, please ensure\n" +
                "the following:\n\n"
                + "  1. This computer and at least one device are connected to\n"
                + "      the same network.\n\n"
                + "  2. The network supports DHCP or the device has been\n"
                + "      properly configured with a valid static IP address and\n"
                + "      gateway.\n\n"
                + "  3. The network allows SSDP communication and multicast\n"
                + "      traffic to 239.255.255.250:1900.\n\n"
                + "Please refer to the product manual's troubleshooting section\n"
                + "for more information.");
        helpText.setEditable(false);
        body.setPadding(new Insets(5));
        helpText.setPrefSize(400,540);
        gitver.setPrefSize(500, 15);
        body.add(helpText, 0,0);
        body.add(gitver, 0,2);
        alert.setTitle("Troubleshooting");
        alert.getDialogPane().setHeader(header);
        alert.getDialogPane().setContent(body);
        // show returns at once, without waiting for Close.
        alert.show();
    }


}
