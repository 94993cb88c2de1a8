/*
 * Builds and drives a JavaFX panel that shows the connected device's option bytes, lets the user
 * edit them and writes the edits back. setupOptionBytesWindow reads a Peripheral tree through
 * OptionBytesAdapter and hands it to displayOptionBytes. That method lays out each non-empty
 * category either as a TitledPane holding a three-column table or, in compact view, as a FlowPane
 * of labelled editors, rendering every Bit through the inner OptionBytesCell. The editor listeners
 * change the Bit in place and add a NAME=value token to the shared writeCmd string, which starts
 * as "-ob " and goes back to it after each read. Apply runs programOptionBytes, which walks
 * device-id specific confirmation dialogs (any can abort) and then sends writeCmd to
 * OptionBytesAdapter.writeOptionBytes on a background Task before rebuilding the view. JSON export
 * and import, project-settings import and refresh all work on the same periph tree.
 */
package com.st.ob;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.st.Analytics.AnalyticsManager;
import com.st.Recovery.FactoryReset;
import com.st.api.IProgrammer;
import com.st.api.Programmer;
import com.st.controllers.ConfigController;
import com.st.controllers.MainWindowController;
import com.st.controllers.Translation.LanguageUtility;
import com.st.utility.Utility;
import com.sun.jna.WString;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitMenuButton;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;
import javafx.util.Callback;

import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * A VBox subclass, so the panel stacks vertically: the scroll area of category panes, then the
 * info line, then the button bar. The two controllers given to the constructor are kept for the
 * window's lifetime and are used around every device access.
 */
public class OptionBytesWindow extends VBox {

    /**
     * Option-byte tree read from the device, or null when the last read failed, in which case only
     * an error label is shown. The editors change Bits of this tree in place, export serialises
     * it, and JSON or project import merges values into it.
     */
    private Peripheral periph = null;
    /**
     * One table per displayed category, filled only in table view. refreshOptionBytes compares its
     * size with the freshly read category count and, when they match, calls refresh() on every
     * entry after new values are copied in.
     */
    private ArrayList<TableView<OptionBytesModel>> tables;
    /**
     * Compact-view counterpart of tables, with one pane per non-empty category, in the same order
     * as the categories of periph.
     */
    public ArrayList<FlowPane> flowPanes;
    /**
     * Cells created directly in compact view, so that each editor node lives outside any table. In
     * table view the value column's cell factory creates the cells instead.
     */
    public ArrayList<OptionBytesCell> optionBytesCells;
    /**
     * Accumulated write command. It begins as "-ob ", and every edited bit first removes its
     * earlier token and then appends NAME=value followed by a space. A command still equal to "-ob
     * " means nothing is pending, and programOptionBytes then skips the write. For example,
     * ticking a checkbox bit A turns "-ob " into "-ob  A=1 ".
     */
    private String writeCmd = "-ob ";
    /**
     * Copied from mainController.isOptionBytesCompactView at each layout build. The cell listeners
     * read it to decide whether the bit name comes from nodeName or from the table's name column.
     */
    public boolean isCompact;
    /**
     * Scrollable holder of vbox. It is replaced by every displayOptionBytes call and is the first
     * child of this panel.
     */
    private ScrollPane scroll;
    /**
     * Vertical stack holding one TitledPane per non-empty category.
     */
    private VBox vbox;
    /**
     * Right-aligned button bar holding Unlock Chip, project import, Apply and the Read split
     * button, in that order.
     */
    private HBox hbox;
    /**
     * Row under the scroll area that holds an info icon and a hint that some option bytes may be
     * clipped.
     */
    private HBox htooltip;
    /**
     * Recreated on every successful setup, like the other buttons, so a reference to an earlier
     * instance no longer belongs to the displayed bar.
     */
    public Button apply;
    public Button importOB;
    /**
     * Split button labelled Read. A plain click rereads the device; its menu offers JSON import
     * and export, and factory reset when ConfigController.isSTLINKInterface is set.
     */
    public SplitMenuButton reset;
    private MenuItem importCurrentMcuOb =null;
    private MenuItem exportCurrentMcuOb = null;
    /**
     * Added to the Read menu only when ConfigController.isSTLINKInterface is true, because its
     * handler needs factoryReset.
     */
    private MenuItem resetToFactroySettingsMcuOB = null;
    /**
     * Hidden by default and shown only for device id 0x497 when configController.isStlinkTarget()
     * returns true.
     */
    public Button unlockchip;
    public ImageView imgNoteClipCell ;
    /**
     * Titles of the category panes the user has expanded. The constructor stores the caller's list
     * itself, so expansions are recorded there too, and displayOptionBytes uses it to decide which
     * table pane starts open.
     */
    public List<String> openTiltedPaneList = new ArrayList<>();
    /**
     * Supplies the device id that selects device-specific rules, disconnects on failure, and
     * pauses and resumes the connection monitor around device reads and writes.
     */
    private ConfigController configController = null;
    /**
     * Receives progress updates and log messages, supplies the compact-view flag, and holds the
     * current OptionBytesWindow that refreshOptionBytes may replace.
     */
    private MainWindowController mainController = null;
    /**
     * Set only when ConfigController.isSTLINKInterface is true; otherwise it stays null and the
     * factory-reset menu item is never added.
     */
    private FactoryReset factoryReset = null;
    /* Loading programmer library  */
    Programmer programmer = Programmer.getInstance();
    /**
     * TZEN bit value found while laying out categories for device ids 0x472, 0x482 and 0x481. It
     * stays as the last category scanned left it and feeds the TrustZone dialogs in
     * programOptionBytes.
     */
    int isTZEN = 0;
    /**
     * Set by the default DA-Config dialogs in programOptionBytes. The write task runs
     * defaultDAConfigProvisionningHandler after writing when it is true, and then clears it.
     */
    public  boolean provision_t = false;
    /**
     * Static connection flag that can be set without a reference to the current window. The
     * listener registered in setupOptionBytesWindow turns its value into the enabled state of the
     * import, Apply and Read buttons.
     */
    public static BooleanProperty isConnected = new SimpleBooleanProperty(false);
    /**
     * Static so that each setup removes the listener registered by the previous setup before
     * adding a new one. Without that, listeners bound to replaced buttons would keep accumulating
     * on isConnected.
     */
    private static ChangeListener<Boolean> connectionListener = null;
    /*
     * Getters
     */
    public Peripheral getPeriph() {
        return periph;
    }
    /**
     * Returns the pending command, which is "-ob " when no edit has been recorded since the last
     * read.
     */
    public String getWriteCmd() {
        return writeCmd;
    }


    /**
     * Loads the stylesheet, stores both controllers and immediately performs a full read and
     * layout, so constructing this window already accesses the device.
     */
    public OptionBytesWindow(ConfigController ccontroller, MainWindowController mcontroller, String oldCommand, List<String> openTiltedPaneList) {
        // The caller's list is stored by reference, so panes opened here are recorded in the
        // caller's list as well.
        this.openTiltedPaneList = openTiltedPaneList;
        setId("OptionBytesWindow");
        getStylesheets().add(getClass().getResource("/styles/OptionBytes.css").toString());
        configController = ccontroller;
        mainController = mcontroller;
        setupOptionBytesWindow(true);
    }


    /**
     * Call when the configuration is modified in order to update the Option bytes table
     */
    public void setupOptionBytesWindow(boolean refreshOptionBytesData) {
        // With true, the option bytes are reread between stopConnectionMonitor and
        // startConnectionMonitor, so the read and the monitor never run at the same time. With
        // false, the existing periph is laid out again without device access.
        if (refreshOptionBytesData) {
            configController.stopConnectionMonitor();
            periph = OptionBytesAdapter.initOptionBytes();
            configController.startConnectionMonitor();
            mainController.setProgress(1);
            // Pending edits are dropped because the freshly read tree already holds the device
            // values.
            writeCmd = "-ob ";
        }

        // If error during init or disconnected
        if (periph == null) {
            // A null tree disconnects and replaces the whole content with a single centred label;
            // no buttons are created in this case.
            configController.disconnect();
            getChildren().clear();
            getChildren().add(new Label(com.st.controllers.Translation.LanguageUtility.getTranslatedMessage("Unable to display Option Bytes")));
            setAlignment(Pos.CENTER);

        } else {
            // Must run before the children are set, because it creates the scroll pane that is
            // added to this window below.
            displayOptionBytes();
            hbox = new HBox();
            htooltip = new HBox();

            Text textInfo = new Text(com.st.controllers.Translation.LanguageUtility.getTranslatedMessage("Some of the option bytes might be hidden or clipped,Use the mouse wheel or the touch pad to scroll down"));
            textInfo.setFont(new Font(12));
            apply = new Button(com.st.controllers.Translation.LanguageUtility.getTranslatedMessage("Apply"));
            importOB = new Button(com.st.controllers.Translation.LanguageUtility.getTranslatedMessage("Take OB from project settings"));
            // Project import is possible only after project settings have filled
            // MainWindowController.optionBytesSetting.
            importOB.setDisable(MainWindowController.optionBytesSetting == null);
            reset = new SplitMenuButton();
            reset.setText(com.st.controllers.Translation.LanguageUtility.getTranslatedMessage("Read"));
            reset.setId("read");
            unlockchip = new Button("Unlock Chip");
            Image image = new Image("/images/infoBubble.png");

            imgNoteClipCell = new ImageView();
            imgNoteClipCell.setImage(image);
            htooltip.setAlignment(Pos.CENTER_LEFT);
            htooltip.getChildren().clear();
            htooltip.getChildren().addAll(imgNoteClipCell,textInfo);
            hbox.setAlignment(Pos.CENTER_RIGHT);
            hbox.setSpacing(5);
            htooltip.setSpacing(5);
            hbox.getChildren().clear();

            importCurrentMcuOb = new MenuItem(LanguageUtility.getTranslatedMessage("Import current MCU OptionBytes"));
            exportCurrentMcuOb= new MenuItem(LanguageUtility.getTranslatedMessage("Export current MCU OptionBytes"));
            resetToFactroySettingsMcuOB = new MenuItem(LanguageUtility.getTranslatedMessage("Reset MCU to Factory Settings"));
            // Import and export are always in the menu; the factory-reset entry is added only on
            // the interface checked below.
            reset.getItems().addAll(importCurrentMcuOb ,exportCurrentMcuOb);
            if(ConfigController.isSTLINKInterface){
            // The FactoryReset instance comes from configController and receives both controllers
            // only if it has none yet. It also gets the Read split button for its own use.
            factoryReset= configController.getFactoryReset();
            factoryReset.setMainControllerIfNull(mainController);
            factoryReset.setConfigControllerIfNull(configController);
            factoryReset.setSplitButton(reset);
            reset.getItems().add(resetToFactroySettingsMcuOB);}

            exportCurrentMcuOb.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    FileChooser fileChooser = new FileChooser();
                    fileChooser.setTitle(LanguageUtility.getTranslatedMessage("Choose File"));
                    fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(LanguageUtility.getTranslatedMessage("Option bytes *.json files."), "*.json"));
                    // The save dialog is owned by the Read button's window, so that button must
                    // already be in a scene when the menu item fires.
                    File file = fileChooser.showSaveDialog(reset.getScene().getWindow());
                    if (file != null) {
                        // Rereads the device before exporting. When the category layout is
                        // unchanged, the fresh values are copied into this.periph, which is the
                        // tree the export then serialises.
                        OptionBytesWindow.this.refreshOptionBytes();
                        // The analytics event is sent only when the file was written, since
                        // exportCurrentMcuObHandler returns false on an I/O failure.
                        if (OptionBytesWindow.this.exportCurrentMcuObHandler(file.getAbsolutePath()))
                            AnalyticsManager.sendGuiRequest("CubePrg_PF_EcoSys_001", "[false, false, false, true, false, false, false, false]", false);
                    }
                }
            });

            importCurrentMcuOb.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    FileChooser fileChooser = new FileChooser();
                    fileChooser.setTitle(LanguageUtility.getTranslatedMessage("Choose File"));
                    fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(LanguageUtility.getTranslatedMessage("Option bytes *.json files."), "*.json"));
                    File file = fileChooser.showOpenDialog(reset.getScene().getWindow());
                    if (file != null) {
                        // Rereads first and then merges the file into this.periph. The analytics
                        // event follows unconditionally, because the import handler reports
                        // problems only through dialogs and returns nothing.
                        OptionBytesWindow.this.refreshOptionBytes();
                        OptionBytesWindow.this.importCurrentMcuObHandler(file.getAbsolutePath());
                        AnalyticsManager.sendGuiRequest("CubePrg_PF_EcoSys_001", "[false, false, true, false, false, false, false, false]", false);
                    }
                }
            });
            resetToFactroySettingsMcuOB.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent actionEvent) {
                    // Delegates the whole reset flow, including any confirmation, to the
                    // FactoryReset instance set up above.
                    factoryReset.performFactoryReset();
                }
            });
            hbox.getChildren().clear();
            // The bar is cleared before adding the buttons, so a rebuild never shows two copies of
            // any button.
            hbox.getChildren().addAll(unlockchip ,importOB,  apply,  reset);
            this.getChildren().clear();
            // The scroll pane built by displayOptionBytes comes first, then the info line, then
            // the button bar.
            this.getChildren().addAll(scroll,htooltip);
            this.getChildren().add(hbox);
            unlockchip.setVisible(false);
            // Unlock Chip is offered only for device id 0x497 on a target for which
            // isStlinkTarget() returns true.
            if(configController.b.deviceId==0x497 && configController.isStlinkTarget()){
                unlockchip.setVisible(true);

            }

            /*
             * Manage buttons
             */
            // Apply
            apply.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    // Progress is reset to 0 and then set to -1 before programming begins.
                    mainController.setProgress(0.0);
                    mainController.percent.setText("0%");
                    mainController.setProgress(-1.0);
                    // programOptionBytes shows its dialogs on this FX thread and only the write
                    // itself runs in the background. The runLater below is therefore queued
                    // without waiting for the write, and the write task's succeeded handler later
                    // sets the final progress.
                    OptionBytesWindow.this.programOptionBytes();
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            mainController.setProgress(1.0);
                            mainController.percent.setText("100%");

                        }
                    });

                }
            });

            // Revert --> button read the option bytes from device
            reset.setOnAction(new EventHandler<ActionEvent>() {

                @Override
                public void handle(ActionEvent event) {
                    // A plain click on Read rebuilds the whole window from a fresh device read,
                    // discarding any pending edits in writeCmd.
                    setupOptionBytesWindow(true);
                }
            });
            unlockchip.setOnAction(new EventHandler<ActionEvent>() {

                @Override
                public void handle(ActionEvent event) {
                    unlockchip();
                }
            });
            importOB.setOnAction(new EventHandler<ActionEvent>() {

                @Override
                public void handle(ActionEvent event) {
                    // Copies the values from the loaded project settings into periph and rebuilds
                    // writeCmd from the differences.
                    setOptionBytesSettings();
                }
            });
        }
        if (connectionListener != null) {
            // Removing the previous listener first means only the newest window's buttons follow
            // the connection flag.
            isConnected.removeListener(connectionListener);
        }
        // The listener disables the import, Apply and Read buttons whenever isConnected becomes
        // false and enables them when it becomes true.
        connectionListener = (observable, oldValue, newValue) -> {
            importOB.setDisable(!newValue);
            apply.setDisable(!newValue);
            reset.setDisable(!newValue);
        };
        if (periph != null) {
            // Registered only when a tree is displayed, because the buttons it touches are created
            // only in that branch and are null after a failed read.
            isConnected.addListener(connectionListener);
        }
    }

    /**
     * Builds a fresh scroll and vbox layout from periph, with one pane per non-empty category, as
     * a table or a FlowPane depending on the compact flag from mainController. Empty categories
     * are removed from periph itself during the walk, so the tree's category indices match the
     * order of the panes for later refreshes. The new scroll is not attached here;
     * setupOptionBytesWindow adds it to the window.
     */
    public void displayOptionBytes() {
        isCompact = mainController.isOptionBytesCompactView;
        scroll = new ScrollPane();
        vbox = new VBox();
        boolean isEmptyCategory = false;

        // Only the list for the current view is created; the list for the other view keeps its
        // earlier value.
        if (isCompact) {
            flowPanes = new ArrayList<FlowPane>();
            optionBytesCells = new ArrayList<OptionBytesCell>();
        } else {
            tables = new ArrayList<TableView<OptionBytesModel>>();
        }

        FlowPane flowPane = null;
        // Display option bytes for each Category
        for (int i = 0; i < periph.getBanks().size(); i++) {
            for (int j = 0; j < periph.getBanks().get(i).getCategories().size(); j++) {
                if (isCompact) {
                    // Each category gets its own FlowPane in compact view; in table view flowPane
                    // stays null and is not used.
                    flowPane = new FlowPane();
                }
                isEmptyCategory = periph.getBanks().get(i).getCategories().get(j).getBits().isEmpty();
                if (isEmptyCategory) {
                    // The empty category is removed from the model, and j is stepped back so that
                    // the next category, now shifted into slot j, is not skipped.
                    periph.getBanks().get(i).getCategories().remove(j--);
                    continue;
                }


                // For device ids 0x472, 0x482 and 0x481 the bits of each category are scanned for
                // TZEN. isTZEN ends as that bit's value when the category has one, and as 0
                // otherwise, because every non-matching bit before it resets the value.
                if(configController.b.deviceId==0x472||configController.b.deviceId ==0x482||configController.b.deviceId ==0x481){
                    for (int k = 0; k < periph.getBanks().get(i).getCategories().get(j).getBits().size(); k++) {
                        if (periph.getBanks().get(i).getCategories().get(j).getBits().get(k).getName().equalsIgnoreCase("TZEN")) {
                            isTZEN = periph.getBanks().get(i).getCategories().get(j).getBits().get(k).getBitValue();
                            break;
                        } else {
                            isTZEN = 0;
                        }
                    }
                        // When TZEN reads 0 in the User Configuration category and the first bit
                        // of bank 0's first category has more than three selectable values, its
                        // second value is removed, so its selector offers one entry fewer.
                        if(isTZEN==0 && periph.getBanks().get(i).getCategories().get(j).getName().equalsIgnoreCase("User Configuration")){
                            if (periph.getBanks().get(0).getCategories().get(0).getBits().get(0).getValues().size()>3) {
                                periph.getBanks().get(0).getCategories().get(0).getBits().get(0).getValues().remove(1);
                            }

                        } else if(isTZEN==1 && periph.getBanks().get(i).getCategories().get(j).getName().equalsIgnoreCase("User Configuration")){
                            if (!(periph.getBanks().get(0).getCategories().get(0).getBits().get(0).getValues().size()<4) ) {
                            }  else {
                                Bit oldValues = periph.getBanks().get(0).getCategories().get(0).getBits().get(0);
                                periph.getBanks().get(0).getCategories().get(0).getBits().set(0, oldValues);
                            }
                        }


                }


                // Largest line-break count seen so far in this category's descriptions. It is not
                // reset per bit, so each row adds at least the running maximum to tableHeight.
                int maxCount = 0;
                // Create the table view for a category
                final TableView<OptionBytesModel> table = prepareTable();
                ObservableList<OptionBytesModel> data = FXCollections.observableArrayList();
                table.setItems(data);

                TableColumn<OptionBytesModel, Bit> valueColumn = (TableColumn<OptionBytesModel, Bit>) table.getColumns().get(1);
                // Every cell of the value column is an OptionBytesCell, so editors behave the same
                // as the ones built directly in compact view.
                valueColumn.setCellFactory(new Callback<TableColumn<OptionBytesModel, Bit>, TableCell<OptionBytesModel, Bit>>() {
                    @Override
                    public TableCell<OptionBytesModel, Bit> call(TableColumn<OptionBytesModel, Bit> column) {
                        return new OptionBytesCell();
                    }
                });

                // Display each bit of a category
                OptionBytesModel ob = null;
                String bitDescription = "";
                int tableHeight = 0;
                // For each bit, a tooltip or description text is assembled from the bit's
                // description and, for checkbox and combobox bits, from the descriptions of its
                // possible values.
                for (int k = 0; k < periph.getBanks().get(i).getCategories().get(j).getBits().size(); k++) {
                    // For each bit, we display the content of category  description
                    bitDescription = periph.getBanks().get(i).getCategories().get(j).getBits().get(k).getDescription();
                    // A non-empty description gains a trailing newline, and every ". " then
                    // becomes a line break. For example, "Bit A. Bit B" becomes "Bit A\nBit B\n".
                    bitDescription = bitDescription.isEmpty() ? bitDescription : bitDescription + "\n";
                    bitDescription = bitDescription.replace(". ", "\n");

                    if (periph.getBanks().get(i).getCategories().get(j).getBits().get(k).getDisplay() == Bit.DisplayNode.CHECKBOX) {
                        //For this kind of bit, the description lists the unchecked and checked values
                        bitDescription = bitDescription.isEmpty() ? bitDescription : bitDescription + "\n";
                        for (int l = 0; l < periph.getBanks().get(i).getCategories().get(j).getBits().get(k).getValues().size(); l++) {
                            String valueDescription = periph.getBanks().get(i).getCategories().get(j).getBits().get(k).getValues().get(l).getDescription();
                            //insert a  line separator
                            String newString = new String();
                            // The value text is rebuilt character by character, with a newline and
                            // an indent added after every period, but only when the whole text is
                            // longer than 100 characters; shorter texts pass through unchanged.
                            for (int ii = 0; ii < valueDescription.length(); ii++) {
                                newString = newString + valueDescription.charAt(ii);
                                if (valueDescription.charAt(ii) == '.' && valueDescription.length() > 100) {
                                    newString = newString + "\n                    ";
                                }
                            }
                            valueDescription = newString;

                            // Value 0 is labelled Unchecked and value 1 Checked, each line ending
                            // in a newline. An empty description adds nothing, and a non-empty
                            // text for any other value is appended without a label or newline.
                            if (periph.getBanks().get(i).getCategories().get(j).getBits().get(k).getValues().get(l).getValue() == 0 && !valueDescription.isEmpty()) {
                                valueDescription = "Unchecked : " + valueDescription + "\n";
                            }
                            if (periph.getBanks().get(i).getCategories().get(j).getBits().get(k).getValues().get(l).getValue() == 1 && !valueDescription.isEmpty()) {
                                valueDescription = "Checked     : " + valueDescription + "\n";
                            }
                            bitDescription = bitDescription + valueDescription;
                        }


                    } else if (periph.getBanks().get(i).getCategories().get(j).getBits().get(k).getDisplay() == Bit.DisplayNode.COMBOBOX) {
                        for (int l = 0; l < periph.getBanks().get(i).getCategories().get(j).getBits().get(k).getValues().size(); l++) {
                            // Each choice is listed as its uppercase hex code and its description,
                            // matching the hex strings shown in the combobox. For example, value
                            // 10 described as "Off" gives "A : Off\n".
                            String valueDescription= Integer.toHexString(periph.getBanks().get(i).getCategories().get(j).getBits().get(k).getValues().get(l).getValue()).toUpperCase()+" : "+periph.getBanks().get(i).getCategories().get(j).getBits().get(k).getValues().get(l).getDescription()+"\n";
                            bitDescription=bitDescription + valueDescription;
                        }
                    }

                    if (isCompact) {
                        String labelString = periph.getBanks().get(i).getCategories().get(j).getBits().get(k).getName();
                        Label label = new Label(labelString);
                        // The cell is driven by calling updateItem directly instead of through a
                        // table, and its graphic is then moved into an HBox. setNodeName supplies
                        // the bit name that the cell's listeners use in compact view, where they
                        // have no table row to read it from.
                        OptionBytesCell optionBytesCell = new OptionBytesCell();
                        optionBytesCell.setNodeName(labelString);
                        optionBytesCell.updateItem(periph.getBanks().get(i).getCategories().get(j).getBits().get(k), false);
                        optionBytesCells.add(optionBytesCell);
                        Node currentBitNode = optionBytesCell.getGraphic();
                        Region labelComponentsSpacing = new Region();
                        labelComponentsSpacing.setPrefWidth(10);
                        HBox container = new HBox();
                        container.getChildren().addAll(label, labelComponentsSpacing, currentBitNode);
                        container.setAlignment(Pos.TOP_CENTER);
                        container.setAlignment(Pos.CENTER);
                        // In compact view there is no description column, so the assembled
                        // description becomes a tooltip on the whole label-and-editor group.
                        Tooltip tooltip = new Tooltip(bitDescription);
                        Tooltip.install(container, tooltip);
                        flowPane.getChildren().addAll(container);
                        flowPane.setVgap(5);
                        flowPane.setHgap(5);
                        container.getStyleClass().add("OptionBytesCompactElements");
                    } else {
                        // In table view each bit becomes one model row that carries its name, the
                        // Bit itself for the value cell, and the description text.
                        ob = new OptionBytesModel(periph.getBanks().get(i).getCategories().get(j).getBits().get(k).getName(), periph.getBanks().get(i).getCategories().get(j).getBits().get(k), bitDescription);

                        // Update the data in the table
                        data.add(ob);
                        //We search the maximum obBitDescriptionCount in order to creat the appropriate table height
                        //line
                        int count = bitDescription.length() - bitDescription.replace("\n", "").length();
                        maxCount = count > maxCount ? count : maxCount;
                        // Adds four units plus the running maximum per row. Three rows with counts
                        // 2, 5 and 1 give running maxima 2, 5 and 5, so tableHeight is 6 + 9 + 9 =
                        // 24, which the height binding below multiplies by 6.
                        tableHeight += maxCount + 4;
                        // A category containing a value/address bit widens the value column to 42%
                        // of the table and shrinks the description minimum to 41.5%, so both text
                        // fields fit.
                        if (periph.getBanks().get(i).getCategories().get(j).getBits().get(k).getDisplay() == Bit.DisplayNode.TEXTFIELDS) {
                            table.getColumns().get(1).prefWidthProperty().bind(table.widthProperty().multiply(0.42));
                            table.getColumns().get(2).minWidthProperty().bind(table.widthProperty().multiply(0.415));
                        }
                    }
                }

                final TitledPane titledPane;


                if (isCompact) {
                    titledPane = new TitledPane(periph.getBanks().get(i).getCategories().get(j).getName(), flowPane);
                    // Compact panes cannot be collapsed, so their expansion state is not tracked.
                    titledPane.setCollapsible(false);
                } else {
                    titledPane = new TitledPane(periph.getBanks().get(i).getCategories().get(j).getName(), table);
                    // Expanding or collapsing a table pane adds or removes its title in
                    // openTiltedPaneList, which is how a rebuilt window restores the same panes
                    // open.
                    titledPane.expandedProperty().addListener((observable, oldVal, newVal) -> {
                        if (newVal) {
                            openTiltedPaneList.add(titledPane.getText());
                        } else {
                            openTiltedPaneList.remove(titledPane.getText());
                        }
                    });
                    // A pane starts expanded, so only the collapse call triggers the listener; it
                    // removes the title, which is absent anyway, so the list gains no duplicate
                    // here.
                    if (openTiltedPaneList.contains(titledPane.getText())) {
                        titledPane.setExpanded(true);
                    } else {
                        titledPane.setExpanded(false);
                    }

                }

                // Each pane follows this window's width minus 2 pixels.
                titledPane.prefWidthProperty().bind(
                        widthProperty().add(-2));
                if (!isCompact) {
                    // Preferred table height is the fixed cell size times the item count, plus 70,
                    // plus six times the description-based tableHeight; the item count is bound,
                    // so it follows later changes to the list.
                    table.prefHeightProperty().bind(table.fixedCellSizeProperty()
                            .multiply(Bindings.size(table.getItems())).add(70 + (tableHeight * 6)));
                    tableHeight = 0;
                }
                vbox.getChildren().add(titledPane);
                VBox.setVgrow(titledPane, Priority.ALWAYS);

                // Add table in the Arraylist for refreshing purpose
                if (!isEmptyCategory) {
                    if (isCompact) {
                        // The pane or table is recorded by position, because refreshOptionBytes
                        // compares the count of these lists and refreshes them index by index.
                        flowPanes.add(flowPane);
                    } else {
                        tables.add(table);
                    }
                }
            }

        }


        scroll.setContent(vbox);
        VBox.setVgrow(scroll, Priority.ALWAYS);
        // Horizontal scrolling is disabled because the panes and table columns are bound to the
        // available width.
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);

        //This part is to open the Collpaped even if there is only one stage(one paneTitled)
        if ((vbox.getChildren().size() == 1) && (!isCompact)) {
            // Retrieve the TitledPane from the singleItemContainer VBox
            TitledPane container = (TitledPane) vbox.getChildren().get(0);
            // A window with a single table pane opens that pane regardless of openTiltedPaneList.
            container.setExpanded(true);
        }


    }

    /**
     * Reads a JSON file in the layout written by exportCurrentMcuObHandler: a root object with an
     * integer deviceId and an object bitNameToValue mapping bit names to numbers. A file from
     * another device id is rejected with an error popup. Otherwise every value is turned into text
     * and passed with periph to OptionBytesAdapter.updateOptionBytesFromJson, whose result map
     * supplies the new command and the lists of names that did not match. Any exception, such as a
     * missing field or a root that is not an object, is reported as a malformed file.
     */
    public void importCurrentMcuObHandler(String absolutePath) {
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            ObjectNode rootNode = (ObjectNode) objectMapper.readTree(new File(absolutePath));

            // A missing deviceId key makes get return null and this call throw, and the catch
            // below reports that as a malformed file.
            int importedDeviceId = rootNode.get("deviceId").asInt();

            if (configController.b.deviceId != importedDeviceId) {
                Utility.messagePopup(AlertType.ERROR, "the imported Option Bytes originated from a different device!", "Error", null, true);
            } else {
                HashMap<String, String> bitNameToValueMap = new HashMap<>();
                ObjectNode bitNameToValue = (ObjectNode) rootNode.get("bitNameToValue");
                Iterator<Entry<String, JsonNode>> fieldsIterator = bitNameToValue.fields();
                while (fieldsIterator.hasNext()) {
                    Entry<String, JsonNode> field = fieldsIterator.next();
                    // String.valueOf on a JsonNode gives its JSON text, so the number 255 becomes
                    // "255", while a string value would keep its quotes.
                    bitNameToValueMap.put(field.getKey(),String.valueOf(field.getValue()));
                }
                HashMap<String, Object> updateOptionBytesFromJsonData = OptionBytesAdapter.updateOptionBytesFromJson(periph, bitNameToValueMap);
                // In table view every table is redrawn so that cells display the Bits the merge
                // changed.
                if (!isCompact) for (TableView<OptionBytesModel> table : tables) {
                    table.refresh();
                }


                // The command update and the warning run later on the FX thread. writeCmd keeps
                // its previous value when the result has no writeCmdStringBuilder entry.
                Platform.runLater(() -> {
                    String obCmd = (String) updateOptionBytesFromJsonData.get("writeCmdStringBuilder");
                    if (obCmd != null) {
                        this.writeCmd = obCmd;
                    }
                    ArrayList<String> missingBitNamesInJson = (ArrayList<String>) updateOptionBytesFromJsonData.get("missingBitNamesInJson");
                    ArrayList<String> surplusBitNamesInJson = (ArrayList<String>) updateOptionBytesFromJsonData.get("surplusBitNamesInJson");


                    // The warning lists names present in periph but absent from the file, and
                    // names in the file that periph does not know; the values that did match have
                    // already been applied.
                    if (!missingBitNamesInJson.isEmpty() || !surplusBitNamesInJson.isEmpty()) {
                        StringBuilder warningStringBuilder = new StringBuilder("Not all values were imported: ");
                        if (!missingBitNamesInJson.isEmpty()) {
                            warningStringBuilder.append("\n • Missing bit names from json:\n   ");
                            warningStringBuilder.append(missingBitNamesInJson);
                        }
                        if (!surplusBitNamesInJson.isEmpty()) {
                            warningStringBuilder.append("\n • Surplus bit names in json:\n   ");
                            warningStringBuilder.append(surplusBitNamesInJson);
                        }


                        Alert message = new Alert(Alert.AlertType.WARNING, warningStringBuilder.toString());
                        message.setHeaderText(null);
                        // The dialog is owned by the Read button's window, so it stays in front of
                        // the main window.
                        message.initOwner(this.reset.getScene().getWindow());
                        message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                        message.showAndWait();
                    }
                });
            }
        } catch (Exception e) {
            // Caught exceptions of every kind end here, so a file that cannot be read and a JSON
            // file of the wrong shape get the same message.
            Alert message = new Alert(Alert.AlertType.ERROR, LanguageUtility.getTranslatedMessage("Malformed Option Bytes JSON file, aborting import."));
            message.setHeaderText(null);
            message.initOwner(this.reset.getScene().getWindow());
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            message.showAndWait();
        }
    }

    /**
     * Writes the device id and the value of every bit in periph, keyed by bit name, as
     * pretty-printed JSON, appending ".json" when the path lacks it. Values pass through
     * Integer.toUnsignedLong, so a bit value of -1 is stored as 4294967295 rather than as a
     * negative number. Bits sharing a name keep only the last value seen, since put replaces the
     * key. The method returns true on success and false after an error popup on I/O failure, while
     * a JSON processing error is rethrown unchecked.
     */
    public boolean exportCurrentMcuObHandler(String absolutePath) {
        try {
            if (!absolutePath.endsWith(".json")) {
                absolutePath += ".json";
            }
            ObjectMapper objectMapper = new ObjectMapper();
            ObjectNode rootNode = objectMapper.createObjectNode();
            rootNode.put("deviceId", this.configController.b.deviceId);
            ObjectNode bitNameToValue = objectMapper.createObjectNode();
            for (int i = 0; i < this.periph.getBanks().size(); i++) {
                for (int j = 0; j < this.periph.getBanks().get(i).getCategories().size(); j++) {
                    for (int k = 0; k < this.periph.getBanks().get(i).getCategories().get(j).getBits().size(); k++) {
                        Bit currentBit = this.periph.getBanks().get(i).getCategories().get(j).getBits().get(k);
                        bitNameToValue.put(currentBit.getName(), Integer.toUnsignedLong(currentBit.getBitValue()));
                    }
                }
            }
            rootNode.set("bitNameToValue", bitNameToValue);
            objectMapper.writerWithDefaultPrettyPrinter().writeValue(new File(absolutePath), rootNode);
            return true;
        } catch (JsonProcessingException e) {
            // JsonProcessingException is a subclass of IOException, so it must be caught before
            // the general I/O case to be rethrown rather than shown as a popup.
            throw new RuntimeException(e);
        } catch (IOException e) {
            Utility.messagePopup(AlertType.ERROR, "Unable to write Option Bytes JSON file.", "Error", null, true);
            return false;
        }
    }

    /**
     * Refresh the option bytes displayed
     * Re-read the option bytes and report the changes
     */
    public void refreshOptionBytes() {
        // Monitoring is paused before the read and resumed on every exit path that follows.
        if (configController != null) {
            configController.stopConnectionMonitor();
        }
        // This local shadows the field. The field keeps the displayed tree, and the fresh values
        // are copied into it when the current layout can be reused.
        Peripheral periph = OptionBytesAdapter.initOptionBytes();
        // If error during init or disconnect
        if (periph == null){
            // On a failed read an error dialog is shown, monitoring resumes, and both the display
            // and writeCmd stay as they were.
            Alert message = new Alert(Alert.AlertType.ERROR,LanguageUtility.getTranslatedMessage("Unable to read Option bytes"));
            message.setHeaderText(null);
            message.initOwner(this.reset.getScene().getWindow());
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            message.showAndWait();
            configController.startConnectionMonitor();
            return;
        }
        /*
         * If the displayed OB are aligned with the periph new values (same number of non-empty
         * categories displayed and in the periph), we can update the already displayed tables (faster).
         * Otherwise the whole option bytes window is rebuilt.
         */

        int oldCategoriesNb = 0;
        int newCategoriesNb = 0;
        boolean isEmptyCategory = false;
        //We start by removing the empty category
        for (int i = 0; i < periph.getBanks().size(); i++) {
            for (int j = 0; j < periph.getBanks().get(i).getCategories().size(); j++) {
                isEmptyCategory = periph.getBanks().get(i).getCategories().get(j).getBits().isEmpty();
                if (isEmptyCategory) {
                    periph.getBanks().get(i).getCategories().remove(j--);
                } else {
                    newCategoriesNb++;

                }
            }
        }
        //Here we search the old number of categories tables
        if (isCompact) {
            oldCategoriesNb = flowPanes.size();
        } else {
            oldCategoriesNb = tables.size();
        }

        // compare with the old number of categories panes
        if ((oldCategoriesNb == newCategoriesNb) && !writeCmd.contains("TZEN=1")) {
            //same number of categories:
            //copy the data from periph new to the one currently in use
            OptionBytesAdapter.updateOptionBytes(periph, this.periph);

            //call method a refresh for categories
            if (isCompact) {
                for (int i = 0; i < flowPanes.size(); i++) {
                    // Compact panes only receive a layout request, while tables are redrawn so
                    // their cells read the updated Bits.
                    flowPanes.get(i).requestLayout();
                }
            } else {
                for (int i = 0; i < tables.size(); i++) {
                    tables.get(i).refresh();
                }
            }

        } else {
            // Create a new window when the number of categories changed

            if (configController != null) {
                // A new window is built from a fresh read and installed as
                // mainController.optionBytes. Its empty expansion list means every table pane
                // starts collapsed, except when it is the only pane.
                mainController.addLogMessage(IProgrammer.MSGTYPE.Normal, true, ("Option byte refresh"));
                mainController.optionBytes = new OptionBytesWindow(configController, mainController, "", new ArrayList<>());
                mainController.displayOptionBytesWindow();
            }

        }
        if (configController != null) {
            configController.startConnectionMonitor();
        }
        // Progress is set to 1 and the command is reset on both paths, because the displayed
        // values now come from the device.
        mainController.setProgress(1);
        writeCmd = "-ob ";
    }

    //Called when we press the Apply button
    private void programOptionBytes() {
            AnalyticsManager.sendGuiRequest("CubePRG_PF_OptionBytes", "true", false);
            //Just press RDP0
            if (writeCmd.contains("RDP=204") || writeCmd.contains("rdp=204")) {
                Alert alert1;
                if ((configController != null) && (configController.b.deviceId == 0x482 || configController.b.deviceId == 0x481 || configController.b.deviceId == 0x489 || configController.b.deviceId == 0x459)) {
                    alert1 = new Alert(AlertType.CONFIRMATION, LanguageUtility.getTranslatedMessage("You can provision an OEM2 password to be able to disable RDP level 2!"));
                } else {
                    alert1 = new Alert(AlertType.CONFIRMATION, LanguageUtility.getTranslatedMessage("When enabling read protection level 2, it's no more possible to go back to level 1 or 0!\nAll debug features will be disabled FOREVER"));
                }
                alert1.setHeaderText(null);
                alert1.initOwner(apply.getScene().getWindow());
                alert1.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                Optional<ButtonType> result1 = alert1.showAndWait();
                if (result1.isPresent() && (result1.get() == ButtonType.CANCEL)) {
                    return;
                } else if (result1.isPresent() && (result1.get() == ButtonType.OK)) {
                    Alert alert2 = new Alert(AlertType.CONFIRMATION, LanguageUtility.getTranslatedMessage("Are you sure ?\nAll debug features will be disabled FOREVER"));
                    alert2.setHeaderText(null);
                    alert2.initOwner(apply.getScene().getWindow());
                    alert2.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                    Optional<ButtonType> result2 = alert2.showAndWait();
                    if (result2.isPresent() && (result2.get() == ButtonType.CANCEL)) {
                        return;
                    }
                }
            }
            // For device ids 0x489 and 0x459, an RDP=187 token and a BOOT_LOCK=1 token each
            // trigger a register read, and the result decides whether the two-step warning
            // appears.
            if (configController != null && ((configController.b.deviceId == 0x489) || (configController.b.deviceId == 0x459))) {
                if (writeCmd.contains("RDP=187") || writeCmd.contains("rdp=187")) {
                    // The PointerByReference receives a pointer to the four bytes read, and
                    // getInt(0) reads them as one int in native byte order.
                    PointerByReference data = new PointerByReference();
                    programmer.ReadMemory(0x40022080, data, 4);
                    int dataNeeded = data.getValue().getInt(0);
                    // BOOT_LOCK bit set
                    if ((dataNeeded & 0x10000) == 0x10000) {
                        Alert alert1 = new Alert(AlertType.CONFIRMATION, LanguageUtility.getTranslatedMessage("When enabling read protection level 1 while BOOT_LOCK is set to 1 , it's no more possible to go back to level 0!\n would you like to continue ?"));
                        alert1.setHeaderText(null);
                        alert1.initOwner(apply.getScene().getWindow());
                        alert1.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                        Optional<ButtonType> result1 = alert1.showAndWait();
                        if (result1.isPresent() && (result1.get() == ButtonType.CANCEL)) {
                            return;
                        } else if (result1.isPresent() && (result1.get() == ButtonType.OK)) {
                            Alert alert2 = new Alert(AlertType.CONFIRMATION, LanguageUtility.getTranslatedMessage("Are you sure ?\nit's no more possible to go back to level 0"));
                            alert2.setHeaderText(null);
                            alert2.initOwner(apply.getScene().getWindow());
                            alert2.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                            Optional<ButtonType> result2 = alert2.showAndWait();
                            if (result2.isPresent() && (result2.get() == ButtonType.CANCEL)) {
                                return;
                            }
                        }
                    }
                } else if (writeCmd.contains("BOOT_LOCK=1") || (writeCmd.contains("boot_lock=1")) || (writeCmd.contains("BOOT_lOCK=1"))) {
                    PointerByReference data = new PointerByReference();
                    programmer.ReadMemory(0x40022020, data, 4);
                    int dataNeeded = data.getValue().getInt(0);
                    if (!(Long.toHexString(dataNeeded & 0xAA)).equals(Long.toHexString(0xAA)) || !(Long.toHexString(dataNeeded & 0xCC)).equals(Long.toHexString(0xCC))) {
                        Alert alert1 = new Alert(AlertType.CONFIRMATION, LanguageUtility.getTranslatedMessage("When enabling BOOT_LOCK while read protection is in  level 1 , it's no more possible to go back to level 0!\n would you like to continue ?"));
                        alert1.setHeaderText(null);
                        alert1.initOwner(apply.getScene().getWindow());
                        alert1.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                        Optional<ButtonType> result1 = alert1.showAndWait();
                        if (result1.isPresent() && (result1.get() == ButtonType.CANCEL)) {
                            return;
                        } else if (result1.isPresent() && (result1.get() == ButtonType.OK)) {
                            Alert alert2 = new Alert(AlertType.CONFIRMATION, LanguageUtility.getTranslatedMessage("Are you sure ?\nit's no more possible to go back to level 0"));
                            alert2.setHeaderText(null);
                            alert2.initOwner(apply.getScene().getWindow());
                            alert2.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                            Optional<ButtonType> result2 = alert2.showAndWait();
                            if (result2.isPresent() && (result2.get() == ButtonType.CANCEL)) {
                                return;
                            }
                        }
                    }
                }
            }
        /*
        HSLV
         */
        if (configController != null && configController.b.deviceId == 0x485) {
            // For device id 0x485, a VDDIO_HSLV=1 token shows a warning followed by a confirmation
            // that can cancel the write. Only when that token is absent is PRODUCT_STATE=114
            // checked.
            if (writeCmd.contains("VDDIO_HSLV=1") || writeCmd.contains("vddio_hslv=1")) {
                Alert alert1 = new Alert(Alert.AlertType.WARNING, LanguageUtility.getTranslatedMessage("The I/O HSLV configuration bit must not be set if the I/O supply (VDD) is above 2.7 V.") + " \n" + LanguageUtility.getTranslatedMessage("There is no hardware protection associated to this feature so it is recommended to use it only as a static configuration for fixed I/O supply."));
                alert1.setHeaderText(null);
                alert1.initOwner(apply.getScene().getWindow());
                alert1.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                Optional<ButtonType> result1 = alert1.showAndWait();
                if (result1.isPresent() && (result1.get() == ButtonType.CANCEL)) {
                    return;
                } else if (result1.isPresent() && (result1.get() == ButtonType.OK)) {
                    Alert alert2 = new Alert(Alert.AlertType.CONFIRMATION, "Are you sure ?\nSetting it while the voltage is higher than 2.7 V can damage the device.");
                    alert2.setHeaderText(null);
                    alert2.initOwner(apply.getScene().getWindow());
                    alert2.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                    Optional<ButtonType> result2 = alert2.showAndWait();
                    if (result2.isPresent() && (result2.get() == ButtonType.CANCEL)) {
                        return;
                    }
                }
            } else if (writeCmd.contains("PRODUCT_STATE=114")) {
                // The confirmation buttons are relabelled No and Yes, and No, which is still the
                // CANCEL button type, aborts the write.
                Alert alert1 = new Alert(AlertType.CONFIRMATION, LanguageUtility.getTranslatedMessage("Before entering the Closed state, it is recommended to reconfigure the MPU to fit with application security configuration.") + " \n" + LanguageUtility.getTranslatedMessage("Do you confirm switching to Closed state ?"));
                alert1.setHeaderText(null);
                alert1.initOwner(apply.getScene().getWindow());
                alert1.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                ((Button) alert1.getDialogPane().lookupButton(ButtonType.CANCEL)).setText(LanguageUtility.getTranslatedMessage("No"));
                ((Button) alert1.getDialogPane().lookupButton(ButtonType.OK)).setText(LanguageUtility.getTranslatedMessage("Yes"));
                Optional<ButtonType> result1 = alert1.showAndWait();
                if (result1.isPresent() && (result1.get() == ButtonType.CANCEL)) {
                    return;
                }
            }
        }

                // For device id 0x484, any PRODUCT_STATE token other than PRODUCT_STATE=237 starts
                // a flow that depends on the device's current state word.
                if(configController != null && configController.b.deviceId == 0x484) {
                        if (writeCmd.contains("PRODUCT_STATE") && !writeCmd.contains("PRODUCT_STATE=237")) {
                            PointerByReference data = new PointerByReference();
                            programmer.ReadMemory(0x40022050, data, 4);
                            int dataNeeded = data.getValue().getInt(0);
                            // Only bits 8 to 15 of the word at 0x40022050 are kept, as lowercase
                            // hex without leading zeros. For example, 0x0000ED42 gives "ed00" and
                            // 0x000017FF gives "1700".
                            String prodState = Long.toHexString(dataNeeded & 0x0000FF00);
                            // A target other than PRODUCT_STATE=92 runs the provisioning flow
                            // below, and only when the device reads "ed00". PRODUCT_STATE=92 runs
                            // the two-step locked-state confirmation in the else branch.
                            if (!writeCmd.contains("PRODUCT_STATE=92")) {
                                if (prodState.equals("ed00")) {

                                    Optional<ButtonType> result= Optional.empty();
                                    ButtonType YESb= new ButtonType("YES", ButtonBar.ButtonData.YES);
                                    ButtonType NOb= new ButtonType("NO", ButtonBar.ButtonData.NO);
                                    ButtonType closeb = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
                                    // Unless the target is already PRODUCT_STATE=23, the user
                                    // confirms moving to the provisioning state, and No or Cancel
                                    // aborts.
                                    if (!writeCmd.contains("PRODUCT_STATE=23")) {
                                        Alert alert = new Alert(AlertType.CONFIRMATION,LanguageUtility.getTranslatedMessage ("Use Provisioning state to provision the device credentials (DA-config, keys, …) before moving to any other state. Otherwise  any regression are not possible.")+"\n\n"+LanguageUtility.getTranslatedMessage ("Do you confirm to move to provisioning state ?")+"\n",
                                                new ButtonType[]{YESb,NOb,closeb});
                                        alert.setHeaderText(null);
                                        alert.initOwner(apply.getScene().getWindow());
                                        alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                                        result = alert.showAndWait();
                                        if (result.isPresent() && (result.get() == NOb || result.get() == closeb)) {
                                            return;
                                        }
                                    }
                                    if (!prodState.equals("1700")) {
                                        // The first PRODUCT_STATE token holding one of the listed
                                        // values is rewritten to 23. The trailing space in the
                                        // pattern makes it match whole tokens only, so "-ob
                                        // PRODUCT_STATE=114 " becomes "-ob  PRODUCT_STATE=23 ".
                                        writeCmd = writeCmd.replaceFirst("PRODUCT_STATE=((46)|(198)|(114)|(154)|(163)) ", "PRODUCT_STATE=23 ");
                                    }
                                    Optional<ButtonType> result2= Optional.empty();
                                    ButtonType YESb1= new ButtonType("YES", ButtonBar.ButtonData.YES);
                                    ButtonType NOb1= new ButtonType("NO", ButtonBar.ButtonData.NO);
                                    ButtonType closeb1 = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
                                    // The DA-Config question appears whenever the command now
                                    // holds PRODUCT_STATE=23 and the read state is not "1700".
                                    if (writeCmd.contains("PRODUCT_STATE=23") && !prodState.equals("1700") && (result.isPresent() && result.get() == YESb ||writeCmd.contains("PRODUCT_STATE=23") ) ) {
                                        Alert alert2 = new Alert(AlertType.CONFIRMATION,LanguageUtility.getTranslatedMessage ("Do you want to provision a Default DA-Config ?"),
                                                new ButtonType[]{ YESb1, NOb1,closeb1});
                                        alert2.setHeaderText(null);
                                        alert2.initOwner(apply.getScene().getWindow());
                                        alert2.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                                        result2 = alert2.showAndWait();
                                        // Cancel aborts the write. No shows a warning and leaves
                                        // provision_t false. Any other answer sets provision_t, so
                                        // the write task will provision the default key file, and
                                        // shows what that file contains.
                                        if (result2.isPresent() && result2.get() == closeb1) {
                                            return;
                                        } else if (result2.isPresent() && result2.get() == NOb1) {
                                            Alert alert = new Alert(AlertType.WARNING,LanguageUtility.getTranslatedMessage ("To not BLOCk the device, set a DA-Config !") );
                                            alert.setHeaderText(null);
                                            alert.initOwner(apply.getScene().getWindow());
                                            alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                                            alert.showAndWait();
                                            provision_t= false;
                                        } else {
                                            provision_t= true;
                                            Alert alert = new Alert(AlertType.WARNING,LanguageUtility.getTranslatedMessage ("Default DA_config: It contains a ST defined DA provisioning. With ST DA key value + full regression permission.")+"\n" +LanguageUtility.getTranslatedMessage ("WARNING: For final product you have to define your own DA provisioning key value + permissions.")+"\n" );
                                            alert.setHeaderText(null);
                                            alert.initOwner(apply.getScene().getWindow());
                                            alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                                            alert.showAndWait();
                                        }
                                    }
                                }

                            } else {
                                Optional<ButtonType> result= Optional.empty();
                                Alert alert = new Alert(AlertType.CONFIRMATION,LanguageUtility.getTranslatedMessage ("When switching to PRODUCT_STATE locked, it's no more possible to perform regression.")+"\n"+LanguageUtility.getTranslatedMessage ("All debug features will be disabled FOREVER !")+"\n\n"+LanguageUtility.getTranslatedMessage ("Do you confirm to move to Locked state ?"));
                                alert.setHeaderText (null);
                                alert.initOwner (apply.getScene().getWindow());
                                alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                                // The buttons are replaced by Yes, No and Cancel, with No made the
                                // default so that pressing Enter declines the locked state.
                                alert.getButtonTypes().clear();
                                alert.getButtonTypes().addAll(new ButtonType[]{ButtonType.YES, ButtonType.NO, ButtonType.CANCEL});
                                final Button yesButton =(Button) alert.getDialogPane().lookupButton(ButtonType.YES);
                                final Button noButton =(Button) alert.getDialogPane().lookupButton(ButtonType.NO);
                                final Button cancelButton =(Button) alert.getDialogPane().lookupButton(ButtonType.CANCEL);
                                noButton.setDefaultButton(true);
                                yesButton.setDefaultButton(false);
                                cancelButton.setDefaultButton(false);
                                result=alert.showAndWait();
                                if (result.isPresent() && (result.get() == ButtonType.NO || result.get() == ButtonType.CANCEL)) {
                                    return;
                                }
                                // A second, plain OK/Cancel confirmation follows; Cancel aborts
                                // the write.
                                Alert alert2 = new Alert(AlertType.CONFIRMATION,LanguageUtility.getTranslatedMessage ("All debug features will be disabled FOREVER !"));
                                alert2.setHeaderText (null);
                                alert2.initOwner (apply.getScene().getWindow());
                                alert2.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                                Optional<ButtonType> result2 = alert2.showAndWait();
                                if (result2.isPresent() && (result2.get() == ButtonType.NO || result2.get() == ButtonType.CANCEL)) {
                                    return;
                                }
                            }

                        }
                    }


                // For device id 0x478, the same flow as for 0x484 runs against the same state
                // word, with the same "ed00", "1700" and PRODUCT_STATE=92 branches and the same
                // rewrite to PRODUCT_STATE=23.
                if(configController != null && configController.b.deviceId == 0x478) {
            if (writeCmd.contains("PRODUCT_STATE") && !writeCmd.contains("PRODUCT_STATE=237")) {
                PointerByReference data = new PointerByReference();
                programmer.ReadMemory(0x40022050, data, 4);
                int dataNeeded = data.getValue().getInt(0);
                String prodState = Long.toHexString(dataNeeded & 0x0000FF00);
                if (!writeCmd.contains("PRODUCT_STATE=92")) {
                    if (prodState.equals("ed00")) {

                        Optional<ButtonType> result= Optional.empty();
                        ButtonType YESb= new ButtonType("YES", ButtonBar.ButtonData.YES);
                        ButtonType NOb= new ButtonType("NO", ButtonBar.ButtonData.NO);
                        ButtonType closeb = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
                        if (!writeCmd.contains("PRODUCT_STATE=23")) {
                            Alert alert = new Alert(AlertType.CONFIRMATION,LanguageUtility.getTranslatedMessage ("Use Provisioning state to provision the device credentials (DA-config, keys, …) before moving to any other state. Otherwise  any regression are not possible.")+"\n\n"+LanguageUtility.getTranslatedMessage ("Do you confirm to move to provisioning state ?")+"\n",
                                    new ButtonType[]{YESb,NOb,closeb});
                            alert.setHeaderText(null);
                            alert.initOwner(apply.getScene().getWindow());
                            alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                            result = alert.showAndWait();
                            if (result.isPresent() && (result.get() == NOb || result.get() == closeb)) {
                                return;
                            }
                        }
                        if (!prodState.equals("1700")) {
                            writeCmd = writeCmd.replaceFirst("PRODUCT_STATE=((46)|(198)|(114)|(154)|(163)) ", "PRODUCT_STATE=23 ");
                        }
                        Optional<ButtonType> result2= Optional.empty();
                        ButtonType YESb1= new ButtonType("YES", ButtonBar.ButtonData.YES);
                        ButtonType NOb1= new ButtonType("NO", ButtonBar.ButtonData.NO);
                        ButtonType closeb1 = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
                        // As for 0x484, the question appears whenever the command holds
                        // PRODUCT_STATE=23 and the state is not "1700", and a Yes answer sets
                        // provision_t.
                        if (writeCmd.contains("PRODUCT_STATE=23") && !prodState.equals("1700") && (result.isPresent() && result.get() == YESb ||writeCmd.contains("PRODUCT_STATE=23"))) {
                            Alert alert2 = new Alert(AlertType.CONFIRMATION,"Do you want to provision a Default DA-Config ?",
                                    new ButtonType[]{ YESb1, NOb1,closeb1});
                            alert2.setHeaderText(null);
                            alert2.initOwner(apply.getScene().getWindow());
                            alert2.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                            result2 = alert2.showAndWait();
                            if (result2.isPresent() && result2.get() == closeb1) {
                                return;
                            } else if (result2.isPresent() && result2.get() == NOb1) {
                                Alert alert = new Alert(AlertType.WARNING,"To not BLOCk the device, set a DA-Config !" );
                                alert.setHeaderText (null);
                                alert.initOwner (apply.getScene().getWindow());
                                alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                                alert.showAndWait();
                                provision_t= false;
                            } else {
                                provision_t= true;
                                Alert alert = new Alert(AlertType.WARNING,LanguageUtility.getTranslatedMessage ("Default DA_config: It contains a ST defined DA provisioning. With ST DA key value + full regression permission.")+"\n" +LanguageUtility.getTranslatedMessage ("WARNING: For final product you have to define your own DA provisioning key value + permissions.")+"\n" );
                                alert.setHeaderText (null);
                                alert.initOwner (apply.getScene().getWindow());
                                alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                                alert.showAndWait();
                            }
                        }
                    }
                } else {
                    Optional<ButtonType> result= Optional.empty();
                    // Locked-state confirmation with No as the default button, followed by a
                    // second OK/Cancel confirmation; a negative answer at either step aborts.
                    Alert alert = new Alert(AlertType.CONFIRMATION,LanguageUtility.getTranslatedMessage ("When switching to PRODUCT_STATE locked, it's no more possible to perform regression.")+"\n"+LanguageUtility.getTranslatedMessage ("All debug features will be disabled FOREVER !")+"\n\n"+LanguageUtility.getTranslatedMessage ("Do you confirm to move to Locked state ?"));
                    alert.setHeaderText (null);
                    alert.initOwner (apply.getScene().getWindow());
                    alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                    alert.getButtonTypes().clear();
                    alert.getButtonTypes().addAll(new ButtonType[]{ButtonType.YES, ButtonType.NO, ButtonType.CANCEL});
                    final Button yesButton =(Button) alert.getDialogPane().lookupButton(ButtonType.YES);
                    final Button noButton =
                            (Button) alert.getDialogPane().lookupButton(ButtonType.NO);
                    final Button cancelButton =(Button) alert.getDialogPane().lookupButton(ButtonType.CANCEL);
                    noButton.setDefaultButton(true);
                    yesButton.setDefaultButton(false);
                    cancelButton.setDefaultButton(false);
                    result=alert.showAndWait();
                    if (result.isPresent() && (result.get() == ButtonType.NO || result.get() == ButtonType.CANCEL)) {
                        return;
                    }
                    Alert alert2 = new Alert(AlertType.CONFIRMATION,LanguageUtility.getTranslatedMessage ("All debug features will be disabled FOREVER !"));
                    alert2.setHeaderText(null);
                    alert2.initOwner(apply.getScene().getWindow());
                    alert2.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                    Optional<ButtonType> result2 = alert2.showAndWait();
                    if (result2.isPresent() && (result2.get() == ButtonType.NO || result2.get() == ButtonType.CANCEL)) {
                        return;
                    }
                }

            }
        }


                // For device id 0x474, the state word is read as for 0x484, and the first word at
                // 0x08FFF000 is read as well. This flow only confirms or aborts; it never rewrites
                // the command or sets provision_t.
                if(configController != null && configController.b.deviceId == 0x474) {
                    if (writeCmd.contains("PRODUCT_STATE") && !writeCmd.contains("PRODUCT_STATE=237")) {
                        PointerByReference data = new PointerByReference();
                        programmer.ReadMemory(0x40022050, data, 4);
                        int dataNeeded = data.getValue().getInt(0);
                        String prodState = Long.toHexString(dataNeeded & 0x0000FF00);
                        // Read the first OTP word to know whether a DA-Config has been provisioned
                        PointerByReference dataOTP = new PointerByReference();
                        programmer.ReadMemory(0x08FFF000,dataOTP,4);
                        int dataNeededOTP=dataOTP.getValue().getInt(0);
                        // Long.toHexString sign-extends the int, so a word of all ones (-1)
                        // becomes "ffffffffffffffff", which is the string compared below.
                        String OTP=Long.toHexString(dataNeededOTP);
                        if (!writeCmd.contains("PRODUCT_STATE=92")) {
                            if (prodState.equals("ed00")) {

                                Optional<ButtonType> result= Optional.empty();
                                ButtonType YESb= new ButtonType("YES", ButtonBar.ButtonData.YES);
                                ButtonType NOb= new ButtonType("NO", ButtonBar.ButtonData.NO);
                                ButtonType closeb = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
                                // The provisioning-state question appears only when the target is
                                // not PRODUCT_STATE=23 and the OTP word reads all ones; No or
                                // Cancel aborts.
                                if (!writeCmd.contains("PRODUCT_STATE=23") && OTP.equals("ffffffffffffffff")) {
                                    Alert alert = new Alert(AlertType.CONFIRMATION,LanguageUtility.getTranslatedMessage ("Use Provisioning state to provision the device credentials (DA-config, keys, …) before moving to any other state. Otherwise  any regression are not possible.")+"\n\n"+LanguageUtility.getTranslatedMessage ("Do you confirm to move to provisioning state ?")+"\n",
                                            new ButtonType[]{YESb,NOb,closeb});
                                    alert.setHeaderText(null);
                                    alert.initOwner(apply.getScene().getWindow());
                                    alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                                    result = alert.showAndWait();
                                    if (result.isPresent() && (result.get() == NOb || result.get() == closeb)) {
                                        return;
                                    }
                                }
                                ButtonType OKb2= new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
                                ButtonType closeb2 = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
                                // When the target is PRODUCT_STATE=23 or the user just agreed, and
                                // the OTP word is still all ones, an OK/Cancel warning asks for a
                                // DA-Config, and Cancel aborts.
                                if ((writeCmd.contains("PRODUCT_STATE=23") || result.isPresent() && result.get() == YESb) && OTP.equals("ffffffffffffffff")) {
                                    Alert alert = new Alert(AlertType.WARNING,LanguageUtility.getTranslatedMessage ("To not BLOCk the device, set a DA-Config !"),
                                            new ButtonType[]{OKb2, closeb2});
                                    alert.setHeaderText(null);
                                    alert.initOwner(apply.getScene().getWindow());
                                    alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                                    Optional<ButtonType> result1 = alert.showAndWait();
                                    if (result1.isPresent() && result1.get() == closeb2) {
                                        return;
                                    }
                                }
                            }
                            // A device already reading "1700" with an all-ones OTP word gets a
                            // Yes/No/Cancel question about the uninitialised DA-Config, and No or
                            // Cancel aborts.
                            if (prodState.equals("1700")) {
                                Optional<ButtonType> result2= Optional.empty();
                                ButtonType YESb1= new ButtonType(LanguageUtility.getTranslatedMessage ("YES"), ButtonBar.ButtonData.YES);
                                ButtonType NOb1= new ButtonType(LanguageUtility.getTranslatedMessage ("NO"), ButtonBar.ButtonData.NO);
                                ButtonType closeb1 = new ButtonType(LanguageUtility.getTranslatedMessage ("Cancel"), ButtonBar.ButtonData.CANCEL_CLOSE);
                                if (!writeCmd.contains("PRODUCT_STATE=92")  && OTP.equals("ffffffffffffffff")) {
                                    Alert alert2 = new Alert(AlertType.CONFIRMATION,LanguageUtility.getTranslatedMessage ("Your DA-Config are not initialized !")+"\n\n"+LanguageUtility.getTranslatedMessage ("Do you confirm to switch the PRODUCT_STATE ?")+"\n",
                                            new ButtonType[]{YESb1, NOb1,closeb1});
                                    alert2.setHeaderText(null);
                                    alert2.initOwner(apply.getScene().getWindow());
                                    alert2.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                                    result2 = alert2.showAndWait();
                                    if (result2.isPresent() && (result2.get() == NOb1|| result2.get() == closeb1 )) {
                                        return;
                                    }
                                }

                            }

                        } else {
                            // PRODUCT_STATE=92 takes the same two-step locked-state confirmation
                            // as the other product-state devices, with No as the default.
                            Optional<ButtonType> result= Optional.empty();
                            Alert alert = new Alert(AlertType.CONFIRMATION,LanguageUtility.getTranslatedMessage ("When switching to PRODUCT_STATE locked, it's no more possible to perform regression.")+"\n"+LanguageUtility.getTranslatedMessage ("All debug features will be disabled FOREVER !")+"\n\n"+LanguageUtility.getTranslatedMessage ("Do you confirm to move to Locked state ?"));
                            alert.setHeaderText (null);
                            alert.initOwner (apply.getScene().getWindow());
                            alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                            alert.getButtonTypes().clear();
                            alert.getButtonTypes().addAll(new ButtonType[]{ButtonType.YES, ButtonType.NO, ButtonType.CANCEL});
                            final Button yesButton =(Button) alert.getDialogPane().lookupButton(ButtonType.YES);
                            final Button noButton =(Button) alert.getDialogPane().lookupButton(ButtonType.NO);
                            final Button cancelButton =(Button) alert.getDialogPane().lookupButton(ButtonType.CANCEL);
                            noButton.setDefaultButton(true);
                            yesButton.setDefaultButton(false);
                            cancelButton.setDefaultButton(false);
                            result=alert.showAndWait();
                            if (result.isPresent() && (result.get() == ButtonType.NO || result.get() == ButtonType.CANCEL)) {
                                return;
                            }
                            Alert alert2 = new Alert(AlertType.CONFIRMATION,LanguageUtility.getTranslatedMessage ("All debug features will be disabled FOREVER !"));
                            alert2.setHeaderText (null);
                            alert2.initOwner (apply.getScene().getWindow());
                            alert2.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                            Optional<ButtonType> result2 = alert2.showAndWait();
                            if (result2.isPresent() && (result2.get() == ButtonType.NO || result2.get() == ButtonType.CANCEL)) {
                                return;
                            }
                        }

                    }
                }


                if(configController != null && configController.b.deviceId == 0x485){
                    // For device id 0x485 this flow runs only when the stlinkPort selection index
                    // is not 2, and it uses programmer.getProdStateViper() formatted as a decimal
                    // string.
                    if(configController.stlinkPort.getSelectionModel().getSelectedIndex()!= 2) {
                        if (writeCmd.contains("PRODUCT_STATE") && !writeCmd.contains("PRODUCT_STATE=57")) {
                            String prodState = Integer.toString(programmer.getProdStateViper());
                            if (!writeCmd.contains("PRODUCT_STATE=92")) {
                                // A PRODUCT_STATE=255 token returns immediately, so nothing is
                                // written and no dialog is shown.
                                if (writeCmd.contains("PRODUCT_STATE=255")){
                                    return;
                                } else if (prodState.equals("57")) {

                                    Optional<ButtonType> result = Optional.empty();
                                    ButtonType YESb = new ButtonType(LanguageUtility.getTranslatedMessage("YES"), ButtonBar.ButtonData.YES);
                                    ButtonType NOb = new ButtonType(LanguageUtility.getTranslatedMessage("NO"), ButtonBar.ButtonData.NO);
                                    ButtonType closeb = new ButtonType(LanguageUtility.getTranslatedMessage("Cancel"), ButtonBar.ButtonData.CANCEL_CLOSE);
                                    if (!writeCmd.contains("PRODUCT_STATE=23")) {
                                        Alert alert = new Alert(AlertType.CONFIRMATION, LanguageUtility.getTranslatedMessage("Use Provisioning state to provision the device credentials (DA-config, keys, …) before moving to any other state. Otherwise  any regression are not possible.") + "\n\n" + LanguageUtility.getTranslatedMessage("Do you confirm to move to provisioning state ?") + "\n",
                                                new ButtonType[]{YESb, NOb, closeb});
                                        alert.setHeaderText(null);
                                        alert.initOwner(apply.getScene().getWindow());
                                        alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                                        result = alert.showAndWait();
                                        if (result.isPresent() && (result.get() == NOb || result.get() == closeb)) {
                                            return;
                                        }
                                    }
                                    if (!prodState.equals("23")) {
                                        // Only a PRODUCT_STATE=114 token is rewritten to 23 here,
                                        // and only when the device does not already read 23.
                                        writeCmd = writeCmd.replaceFirst("PRODUCT_STATE=(114) ", "PRODUCT_STATE=23 ");
                                    }
                                    Optional<ButtonType> result2 = Optional.empty();
                                    ButtonType YESb1 = new ButtonType("YES", ButtonBar.ButtonData.YES);
                                    ButtonType NOb1 = new ButtonType("NO", ButtonBar.ButtonData.NO);
                                    ButtonType closeb1 = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
                                    // The DA-Config question follows the same rules as for 0x484:
                                    // Cancel aborts, No warns and leaves provision_t false, any
                                    // other answer sets provision_t.
                                    if (writeCmd.contains("PRODUCT_STATE=23") && !prodState.equals("23") && (result.isPresent() && result.get() == YESb || writeCmd.contains("PRODUCT_STATE=23"))) {
                                        Alert alert2 = new Alert(AlertType.CONFIRMATION, LanguageUtility.getTranslatedMessage("Do you want to provision a Default DA-Config ?"),
                                                new ButtonType[]{YESb1, NOb1, closeb1});
                                        alert2.setHeaderText(null);
                                        alert2.initOwner(apply.getScene().getWindow());
                                        alert2.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                                        result2 = alert2.showAndWait();
                                        if (result2.isPresent() && result2.get() == closeb1) {
                                            return;
                                        } else if (result2.isPresent() && result2.get() == NOb1) {
                                            Alert alert = new Alert(AlertType.WARNING, LanguageUtility.getTranslatedMessage("To not BLOCk the device, set a DA-Config !"));
                                            alert.setHeaderText(null);
                                            alert.initOwner(apply.getScene().getWindow());
                                            alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                                            alert.showAndWait();
                                            provision_t = false;
                                        } else {
                                            provision_t = true;
                                            Alert alert = new Alert(AlertType.WARNING, LanguageUtility.getTranslatedMessage("Default DA_config: It contains a ST defined DA provisioning. With ST DA key value + full regression permission.") + "\n" + LanguageUtility.getTranslatedMessage("WARNING: For final product you have to define your own DA provisioning key value + permissions.") + "\n");
                                            alert.setHeaderText(null);
                                            alert.initOwner(apply.getScene().getWindow());
                                            alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                                            alert.showAndWait();
                                        }
                                    }
                                }
                            } else {
                                // PRODUCT_STATE=92 gets the two-step locked-state confirmation
                                // with No as the default button.
                                Optional<ButtonType> result = Optional.empty();
                                Alert alert = new Alert(AlertType.CONFIRMATION, LanguageUtility.getTranslatedMessage("When switching to PRODUCT_STATE locked, it's no more possible to perform regression.") + "\n" + LanguageUtility.getTranslatedMessage("All debug features will be disabled FOREVER !") + "\n\n" + LanguageUtility.getTranslatedMessage("Do you confirm to move to Locked state ?"));
                                alert.setHeaderText(null);
                                alert.initOwner(apply.getScene().getWindow());
                                alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                                alert.getButtonTypes().clear();
                                alert.getButtonTypes().addAll(new ButtonType[]{ButtonType.YES, ButtonType.NO, ButtonType.CANCEL});
                                final Button yesButton = (Button) alert.getDialogPane().lookupButton(ButtonType.YES);
                                final Button noButton = (Button) alert.getDialogPane().lookupButton(ButtonType.NO);
                                final Button cancelButton = (Button) alert.getDialogPane().lookupButton(ButtonType.CANCEL);
                                noButton.setDefaultButton(true);
                                yesButton.setDefaultButton(false);
                                cancelButton.setDefaultButton(false);
                                result = alert.showAndWait();
                                if (result.isPresent() && (result.get() == ButtonType.NO || result.get() == ButtonType.CANCEL)) {
                                    return;
                                }
                                Alert alert2 = new Alert(AlertType.CONFIRMATION, LanguageUtility.getTranslatedMessage("All debug features will be disabled FOREVER !"));
                                alert2.setHeaderText(null);
                                alert2.initOwner(apply.getScene().getWindow());
                                alert2.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                                Optional<ButtonType> result2 = alert2.showAndWait();
                                if (result2.isPresent() && (result2.get() == ButtonType.NO || result2.get() == ButtonType.CANCEL)) {
                                    return;
                                }
                            }

                        }
                    }
                }




        // For device ids 0x472, 0x482 and 0x481, a BOOT_LOCK=1 token in either case needs two OK
        // confirmations, and Cancel at either step aborts.
        if ((writeCmd.contains("BOOT_LOCK=1") || writeCmd.contains("boot_lock=1")) && configController != null && (configController.b.deviceId == 0x472 || configController.b.deviceId == 0x482 || configController.b.deviceId == 0x481)) {
            Alert alert1 = new Alert(AlertType.CONFIRMATION, LanguageUtility.getTranslatedMessage("When enabling BOOT_LOCK, the boot is always forced to base address value programmed in SECBOOTADD0 !\nIt may prevent disabling TrustZone and RDP."));
            alert1.setHeaderText(null);
            alert1.initOwner(apply.getScene().getWindow());
            alert1.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            Optional<ButtonType> result1 = alert1.showAndWait();
            if (result1.isPresent() && (result1.get() == ButtonType.CANCEL)) {
                return;
            } else if (result1.isPresent() && (result1.get() == ButtonType.OK)) {
                Alert alert2 = new Alert(AlertType.CONFIRMATION, LanguageUtility.getTranslatedMessage("Are you sure ?\nYour device may be lost FOREVER"));
                alert2.setHeaderText(null);
                alert2.initOwner(apply.getScene().getWindow());
                alert2.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                Optional<ButtonType> result2 = alert2.showAndWait();
                if (result2.isPresent() && (result2.get() == ButtonType.CANCEL)) {
                    return;
                }
            }
        }
        // On those three device ids, any RDP token other than RDP=170 while isTZEN is 1 needs two
        // confirmations. Device id 0x472 gets a longer first message.
        if ((writeCmd.contains("RDP")) && !writeCmd.contains("RDP=170") && (isTZEN == 1) && (configController != null && (configController.b.deviceId == 0x472 || configController.b.deviceId == 0x482 || configController.b.deviceId == 0x481))) {

            String message = LanguageUtility.getTranslatedMessage("Enabling RDP when TrustZone is active ! \nIf no valid secure code booting and calling non-secure code, it may prevent disabling TrustZone and RDP.");
            if (configController.b.deviceId == 0x472) {
                message = LanguageUtility.getTranslatedMessage("Enabling RDP when TrustZone is active !\nIf no valid secure code booting and calling non-secure code, it may prevent disabling TrustZone and RDP.\nWe strongly recommend that you keep nSWBOOT0 checked in order to be able to switch manually boot address from FLASH to RSS using external BOOT0 Pin.");
            }

            Alert alert1 = new Alert(AlertType.CONFIRMATION, message);
            alert1.setHeaderText(null);
            alert1.initOwner(apply.getScene().getWindow());
            alert1.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            Optional<ButtonType> result1 = alert1.showAndWait();
            if (result1.isPresent() && (result1.get() == ButtonType.CANCEL)) {
                return;
            } else if (result1.isPresent() && (result1.get() == ButtonType.OK)) {
                Alert alert2 = new Alert(AlertType.CONFIRMATION, LanguageUtility.getTranslatedMessage("Are you sure ?\nYour device may be lost FOREVER"));
                alert2.setHeaderText(null);
                alert2.initOwner(apply.getScene().getWindow());
                alert2.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                Optional<ButtonType> result2 = alert2.showAndWait();
                if (result2.isPresent() && (result2.get() == ButtonType.CANCEL)) {
                    return;
                }
            }
        }
        // A TZEN token while isTZEN is not 0 shows an information dialog about the order of steps;
        // it does not offer a Cancel button.
        if (writeCmd.contains("TZEN") && (isTZEN != 0) && (configController != null && (configController.b.deviceId == 0x472 || configController.b.deviceId == 0x482 || configController.b.deviceId == 0x481))) {
            Alert alert1 = new Alert(AlertType.INFORMATION, LanguageUtility.getTranslatedMessage("To disable Trust Zone Option Byte is mandatory to do : \nRDP regression from level 1 to level 0 and uncheck TZEN OB simultaneously."));
            alert1.setHeaderText(null);
            alert1.initOwner(apply.getScene().getWindow());
            alert1.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            Optional<ButtonType> result1 = alert1.showAndWait();
            if (result1.isPresent() && (result1.get() == ButtonType.CANCEL)) {
                return;
            }
        }

        /*
         * BOR Lev check
         * This case happens on boards powered by a fixed 1.8 Volt supply (STM32U599J-DK STM32U5G9J-DK STM32U5G9J-DK2)
         * */
        String boardName = "";
        if (configController != null) {
            // The board name is decoded from configController.b.board; without a configController
            // it stays empty and none of the names below match.
            boardName = Programmer.byteArrayToString(configController.b.board);
        }
        // For device ids 0x481 and 0x476, a BOR_LEV token on one of the listed boards needs one
        // confirmation, and Cancel aborts. The names contain no regular-expression symbols, so
        // matches behaves as an exact comparison.
        if ((writeCmd.contains("BOR_LEV")) && (((configController != null && configController.b.deviceId == 0x481) || (Objects.requireNonNull(configController).b.deviceId == 0x476)) && (boardName.matches("STM32U599J-DK") || boardName.matches("STM32U599J") || boardName.matches("STM32U5G9J-DK") || boardName.matches("STM32U5G9J-DK2")))) {
            Alert alert1 = new Alert(AlertType.CONFIRMATION, LanguageUtility.getTranslatedMessage("this board is powered by 1.8 volt.\nAny BOR_Lev value different from 0 will make your board unusable."));
            alert1.setHeaderText(null);
            alert1.initOwner(apply.getScene().getWindow());
            alert1.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            Optional<ButtonType> result1 = alert1.showAndWait();
            if (result1.isPresent() && (result1.get() == ButtonType.CANCEL)) {
                return;
            }
        }
        // For device ids 0x450, 0x480 and 0x483, any SEC_AREA token is checked with
        // isActivateSecureArea, which returns 0, 1 or 2.
        if ((writeCmd.contains("SEC_AREA_START")) || (writeCmd.contains("SEC_AREA_END"))) {
            if ((configController.b.deviceId == 0x450) || (configController.b.deviceId == 0x480) || (configController.b.deviceId == 0x483)) {
                // Status 1 first shows an information dialog about the whole bank. Both status 1
                // and status 2 then lead to a two-step confirmation in which Cancel at either step
                // aborts.
                if ((isActivateSecureArea(writeCmd) == 1) || (isActivateSecureArea(writeCmd) == 2)) {
                    if (isActivateSecureArea(writeCmd) == 1) {
                        Alert alert1 = new Alert(AlertType.INFORMATION, LanguageUtility.getTranslatedMessage("The whole bank will be in secure access only"));
                        alert1.setHeaderText(null);
                        alert1.initOwner(apply.getScene().getWindow());
                        alert1.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                        Optional<ButtonType> result1 = alert1.showAndWait();
                        if (result1.isPresent() && (result1.get() == ButtonType.CANCEL)) {
                            return;
                        }
                    }
                    if (!isSharkDMESActivated()) {
                        Alert alert1 = new Alert(AlertType.CONFIRMATION, LanguageUtility.getTranslatedMessage("You must put a valid secure/non-secure application code.\nIt is highly recommended to select the correct DMES bit values"));
                        alert1.setHeaderText(null);
                        alert1.initOwner(apply.getScene().getWindow());
                        alert1.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                        Optional<ButtonType> result1 = alert1.showAndWait();
                        if (result1.isPresent() && (result1.get() == ButtonType.CANCEL)) {
                            return;
                        } else if (result1.isPresent() && (result1.get() == ButtonType.OK)) {
                            Alert alert2 = new Alert(AlertType.CONFIRMATION, LanguageUtility.getTranslatedMessage("You may lose your device if you don't be careful !\nIf you are conscious about that then Go ahead."));
                            alert2.setHeaderText(null);
                            alert2.initOwner(apply.getScene().getWindow());
                            alert2.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                            Optional<ButtonType> result2 = alert2.showAndWait();
                            if (result2.isPresent() && (result2.get() == ButtonType.CANCEL)) {
                                return;
                            }
                        }
                    } else {
                        Alert alert1 = new Alert(AlertType.CONFIRMATION, LanguageUtility.getTranslatedMessage("You must put a valid secure/non-secure application code.\nIt is highly recommended to select the correct DMES bit values"));
                        alert1.setHeaderText(null);
                        alert1.initOwner(apply.getScene().getWindow());
                        alert1.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                        Optional<ButtonType> result1 = alert1.showAndWait();
                        if (result1.isPresent() && (result1.get() == ButtonType.CANCEL)) {
                            return;
                        } else if (result1.isPresent() && (result1.get() == ButtonType.OK)) {
                            Alert alert2 = new Alert(AlertType.CONFIRMATION, LanguageUtility.getTranslatedMessage("You may lose your device if you don't be careful !\nif you are conscious about that then Go ahead."));
                            alert2.setHeaderText(null);
                            alert2.initOwner(apply.getScene().getWindow());
                            alert2.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                            Optional<ButtonType> result2 = alert2.showAndWait();
                            if (result2.isPresent() && (result2.get() == ButtonType.CANCEL)) {
                                return;
                            }
                        }
                    }
                } else {
                    // Status 0 shows a single information dialog and lets the write go ahead.
                    Alert alert1 = new Alert(AlertType.INFORMATION, LanguageUtility.getTranslatedMessage("It is important to select the correct DMES value\nYou may lose your device if an unwanted remaining code is stored in a secure area !"));
                    alert1.setHeaderText(null);
                    alert1.initOwner(apply.getScene().getWindow());
                    alert1.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                    Optional<ButtonType> result1 = alert1.showAndWait();
                    if (result1.isPresent() && (result1.get() == ButtonType.CANCEL)) {
                        return;
                    }
                }
            }
        }

        // A command still equal to "-ob " means nothing changed, so no write is started and the
        // controls stay as they are.
        if (!writeCmd.equals("-ob ")) {
            mainController.addLogMessage(IProgrammer.MSGTYPE.Normal, true, ("Option byte command : %s"), writeCmd);
            // Disable the connection controls and the buttons while programming
            configController.disableConnection(true);
            apply.setDisable(true);
            reset.setDisable(true);

            // Stopping monitoring rule
            configController.stopConnectionMonitor();

            // call() runs on the background thread. writeStatus is kept in a field so that
            // succeeded(), which runs on the FX thread, can read the result again.
            Task<Integer> obWrite = new Task<Integer>() {
                int writeStatus = 0;

                @Override
                protected Integer call() throws Exception {
                    writeStatus = OptionBytesAdapter.writeOptionBytes(writeCmd);
                    // Provisioning runs after the write on the same background thread, including
                    // its wait, and provision_t is cleared so that a later Apply does not repeat
                    // it.
                    if (provision_t) {
                        defaultDAConfigProvisionningHandler();
                        provision_t = false;
                    }
                    return writeStatus;
                }

                @Override
                protected void succeeded() {
                    // A non-zero write status shows progress 2 at once; the final progress is set
                    // again below.
                    if (getValue() != 0)
                        mainController.setProgress(2);
                    // Release the connection controls and the buttons
                    configController.disableConnection(false);
                    apply.setDisable(false);
                    reset.setDisable(false);

                    //   We check if a device is connected otherwise we call the disconnect method from configcontroller
                    Programmer programmer = Programmer.getInstance();
                    // If the device no longer answers, the window disconnects instead of
                    // rereading. Otherwise setupOptionBytesWindow(true) rereads, which also
                    // restarts monitoring and resets writeCmd.
                    if (programmer.checkDeviceConnection() == 0) {
                        configController.disconnect();
                        mainController.setProgress(1);
                    } else {
                        // refresh the OB window after programming
                        setupOptionBytesWindow(true);

                        if (writeStatus == 0) {
                            mainController.setProgress(1);
                            mainController.percent.setText("100%");
                        } else {
                            mainController.setProgress(2);
                            mainController.percent.setText("0%");
                        }
                    }


                }
            };

            //ThE TASK IS WRAPPED INSIDE THE THREAD
            Thread obWriteThread = new Thread(obWrite, "Option bytes programming");
            // A daemon thread does not keep the application alive if it is closed while a write is
            // still running.
            obWriteThread.setDaemon(true);
            obWriteThread.start();

        }

            }


    /**
     * Create the skeleton of a table
     *
     * @return the new table
     */
    @SuppressWarnings("unchecked")
    private TableView<OptionBytesModel> prepareTable() {

        // Builds an empty three-column table of OptionBytesModel rows with sorting and selection
        // turned off, columns sized as fractions of the table width (15%, 20% and at least 63.5%),
        // and a row factory that sizes rows by description lines. displayOptionBytes relies on the
        // value column being at index 1 and the description column at index 2.
        TableView<OptionBytesModel> table = new TableView<OptionBytesModel>();
        TableColumn<OptionBytesModel, String> nameCol = new TableColumn<OptionBytesModel, String>(com.st.controllers.Translation.LanguageUtility.getTranslatedMessage("Name"));
        TableColumn<OptionBytesModel, Bit> valueCol = new TableColumn<OptionBytesModel, Bit>(com.st.controllers.Translation.LanguageUtility.getTranslatedMessage("Value"));
        TableColumn<OptionBytesModel, String> descriptionCol = new TableColumn<OptionBytesModel, String>(com.st.controllers.Translation.LanguageUtility.getTranslatedMessage("Description"));

        // PropertyValueFactory finds the model's values by property name, so renaming the name,
        // value or description accessors of OptionBytesModel breaks these bindings.
        nameCol.setCellValueFactory(new PropertyValueFactory<OptionBytesModel, String>("name"));
        valueCol.setCellValueFactory(new PropertyValueFactory<OptionBytesModel, Bit>("value"));
        descriptionCol.setCellValueFactory(new PropertyValueFactory<OptionBytesModel, String>("description"));

        nameCol.setSortable(false);
        valueCol.setSortable(false);
        descriptionCol.setSortable(false);

        table.getColumns().add(nameCol);
        table.getColumns().add(valueCol);
        table.getColumns().add(descriptionCol);

        nameCol.prefWidthProperty().bind(table.widthProperty().multiply(0.15));
        valueCol.prefWidthProperty().bind(table.widthProperty().multiply(0.20));
        descriptionCol.minWidthProperty().bind(table.widthProperty().multiply(0.635));


        valueCol.setStyle("-fx-padding: 8;");
        nameCol.setCellFactory(new Callback<TableColumn<OptionBytesModel, String>, TableCell<OptionBytesModel, String>>() {
            @Override
            public TableCell<OptionBytesModel, String> call(TableColumn<OptionBytesModel, String> column) {
                TableCell<OptionBytesModel, String> t = new TableCell<OptionBytesModel, String>() {
                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        // Empty rows show no text and a null item shows an empty string; wrapping
                        // lets long names span several lines.
                        setText(empty ? null : getItem() == null ? "" : getItem().toString());
                        setWrapText(true);
                    }
                };
                t.setAlignment(Pos.BASELINE_CENTER);
                return t;
            }
        });

        descriptionCol.setCellFactory(new Callback<TableColumn<OptionBytesModel, String>, TableCell<OptionBytesModel, String>>() {
            @Override
            public TableCell<OptionBytesModel, String> call(TableColumn<OptionBytesModel, String> column) {
                TableCell<OptionBytesModel, String> t = new TableCell<OptionBytesModel, String>() {
                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        // Descriptions wrap inside the cell, and the line breaks inserted by
                        // displayOptionBytes are kept.
                        setText(empty ? null : getItem() == null ? "" : getItem().toString());
                        setWrapText(true);
                    }
                };
                t.setAlignment(Pos.CENTER_LEFT);
                return t;
            }
        });

        //this part adjusts the row and table heights to the number of description lines
        table.setRowFactory(tableView -> {
            final TableRow<OptionBytesModel> row = new TableRow<>();
            final ChangeListener<Boolean> highListener = (observable, wasHigh, isNowHigh) -> {
                final int rowIndex = row.getIndex();
            };
            // Whenever a row receives a model, its minimum height becomes 20 pixels per
            // description line, and the table's minimum becomes 25 pixels per line of that same
            // row; the last row assigned sets the table value. For example, 4 lines give a row of
            // 80 and a table of 100. An empty row shrinks to a minimum of 1.
            row.itemProperty().addListener((observable, oldItem, newItem) -> {
                if (newItem == null) {
                    row.setMinHeight(1);
                } else {
                    final int descNumberLines = newItem.getDescription().split("\n").length;
                    row.setMinHeight(descNumberLines * 20);
                    table.setMinHeight(descNumberLines * 25);
                }
            });
            return row;
        });
        table.setId("OBTable");
        table.setEditable(true);
        // With no selection model, rows cannot be selected, so clicks reach only the editors
        // inside the cells.
        table.setSelectionModel(null);
        nameCol.setSortable(false);
        valueCol.setSortable(false);
        descriptionCol.setSortable(false);
        return table;
    }

    /**
    SEC AREA
     */

    private int isActivateSecureArea(String cmd) { //0 (default) is totaly desactivated(end < start), 1 is a desactivated but behaves like activated (end == start), 2 when it's activated (end > start)
        // Each SEC_AREA token's value is read from the third character after '=', which skips a
        // "0x" prefix, and parsed as hex. For example, "SEC_AREA_START1=0x010" gives 16. A side
        // missing from the command is taken from periph, at category 5 of bank 0, or category 6
        // for device id 0x450.
        final int DEVICE = configController.b.deviceId;

        int status = 0;
        int startInt = 0;
        int endInt = 0;
        int startInt2 = 0;
        int endInt2 = 0;
        String startStr1 = "";
        String endStr1 = "";
        String startStr2 = "";
        String endStr2 = "";
        List<String> arrayList = new ArrayList<>();
        // The command is split on whitespace, and only the tokens mentioning SEC_AREA are kept.
        String[] ops = cmd.split("\\s+");
        for (String out: ops){
            if (out.contains("SEC_AREA")){
                arrayList.add(out);
            }
        }
        // For device id 0x483, a 1 is inserted before '=' in each token, so "SEC_AREA_START=0x20"
        // becomes "SEC_AREA_START1=0x20". cmd is then replaced by the list's text so that the
        // checks below see the renamed tokens.
        if(DEVICE == 0x483) {
            for (int idx = 0; idx < arrayList.size(); idx++) {
                arrayList.set(idx, arrayList.get(idx).replace("=", "1="));
            }
            cmd = arrayList.toString();
        }
        for (String out: arrayList){
            if (out.contains("START1")) {startStr1 = out.substring(out.indexOf("=")+3);}
            if (out.contains("END1")) {endStr1 = out.substring(out.indexOf("=")+3);}
            if (out.contains("START2")) {startStr2 = out.substring(out.indexOf("=")+3);}
            if (out.contains("END2")) {endStr2 = out.substring(out.indexOf("=")+3);}
        }

        // The branches are tried in order, and equality is tested before less-than. For example, a
        // command holding both range-1 tokens and only SEC_AREA_START2 fails the first four tests
        // and lands in the START2-only branch, where range 1 is ignored.
        if(cmd.contains("SEC_AREA_START1") && cmd.contains("SEC_AREA_END1") && !cmd.contains("SEC_AREA_START2") && !cmd.contains("SEC_AREA_END2")){
            startInt = Integer.parseInt(startStr1,16);
            endInt = Integer.parseInt(endStr1,16);
            if(startInt == endInt){
                status = 1;
            }else if(startInt < endInt){
                status = 2;
            }else{
                status = 0;
            }
        }else if(cmd.contains("SEC_AREA_START1") && !cmd.contains("SEC_AREA_END1")){
            startInt = Integer.parseInt(startStr1,16);
            if(DEVICE != 0x450) {
                // With only the start in the command, the end comes from bit 1 of the category.
                // For example, a start of 0x10 and a stored end of 0x10 give status 1.
                endInt = periph.getBanks().get(0).getCategories().get(5).getBits().get(1).getBitValue();
            }else{
                endInt = periph.getBanks().get(0).getCategories().get(6).getBits().get(1).getBitValue();
            }
            if(startInt == endInt){
                status = 1;
            }else if(startInt < endInt){
                status = 2;
            }else{
                status = 0;
            }
        }else if(!cmd.contains("SEC_AREA_START1") && cmd.contains("SEC_AREA_END1")){
            endInt = Integer.parseInt(endStr1,16);
            if(DEVICE != 0x450) {
                startInt = periph.getBanks().get(0).getCategories().get(5).getBits().get(0).getBitValue();
            }else {
                startInt = periph.getBanks().get(0).getCategories().get(6).getBits().get(0).getBitValue();
            }

            if(startInt == endInt){
                status = 1;
            }else if(startInt < endInt){
                status = 2;
            }else{
                status = 0;
            }
        }else if(cmd.contains("SEC_AREA_START2") && cmd.contains("SEC_AREA_END2") && !cmd.contains("SEC_AREA_START1") && !cmd.contains("SEC_AREA_END1")){
            startInt = Integer.parseInt(startStr2,16);
            endInt = Integer.parseInt(endStr2,16);
            if(startInt == endInt){
                status = 1;
            }else if(startInt < endInt){
                status = 2;
            }else{
                status = 0;
            }
        }else if(cmd.contains("SEC_AREA_START2") && !cmd.contains("SEC_AREA_END2")){
            startInt = Integer.parseInt(startStr2,16);
            if(DEVICE != 0x450) {
                // For the second range the stored end is bit 4 and the stored start bit 3 of the
                // same category.
                endInt = periph.getBanks().get(0).getCategories().get(5).getBits().get(4).getBitValue();
            }else{
                endInt = periph.getBanks().get(0).getCategories().get(6).getBits().get(4).getBitValue();
            }
            if(startInt == endInt){
                status = 1;
            }else if(startInt < endInt){
                status = 2;
            }else{
                status = 0;
            }
        }else if(!cmd.contains("SEC_AREA_START2") && cmd.contains("SEC_AREA_END2")){
            endInt = Integer.parseInt(endStr2,16);
            if(DEVICE != 0x450) {
                startInt = periph.getBanks().get(0).getCategories().get(5).getBits().get(3).getBitValue();
            }else{
                startInt = periph.getBanks().get(0).getCategories().get(6).getBits().get(3).getBitValue();
            }
            if(startInt == endInt){
                status = 1;
            }else if(startInt < endInt){
                status = 2;
            }else{
                status = 0;
            }
        }else if(cmd.contains("SEC_AREA_START2") && cmd.contains("SEC_AREA_END2") && cmd.contains("SEC_AREA_START1") && cmd.contains("SEC_AREA_END1")) {
            // With all four tokens present, status is 1 if either range has an equal start and
            // end, 2 if either start is below its end, and 0 otherwise.
            startInt = Integer.parseInt(startStr1,16);
            endInt = Integer.parseInt(endStr1,16);
            startInt2 = Integer.parseInt(startStr2,16);
            endInt2 = Integer.parseInt(endStr2,16);
            if((startInt == endInt) || (startInt2 == endInt2)){
                status = 1;
            }else if((startInt < endInt) || (startInt2 < endInt2)){
                status = 2;
            }else{
                status = 0;
            }
        }else{
            status = 0;
        }

        return status;
    }

    /**
     * Reports whether a DMES bit is set in periph. Device id 0x483 checks bit 3 of category 5,
     * 0x480 checks bits 2 and 5 of category 5, and 0x450 checks bit 2 of category 6 plus bit 5
     * when the category holds more than three bits. Any other device id yields true.
     */
    private boolean isSharkDMESActivated(){
        int bitDMES1 = 0;
        int bitDMES2 = 0;
        if(configController.b.deviceId == 0x483) {
            bitDMES1 = periph.getBanks().get(0).getCategories().get(5).getBits().get(3).getBitValue();
            if(bitDMES1 == 0){
                return false;
            }else{
                return true;
            }
        }else if(configController.b.deviceId == 0x480){
            bitDMES1 = periph.getBanks().get(0).getCategories().get(5).getBits().get(2).getBitValue();
            bitDMES2 = periph.getBanks().get(0).getCategories().get(5).getBits().get(5).getBitValue();
            if((bitDMES1 == 0) && (bitDMES2 == 0)){
                return false;
            }else{
                return true;
            }
        }else if(configController.b.deviceId == 0x450){
            bitDMES1 = periph.getBanks().get(0).getCategories().get(6).getBits().get(2).getBitValue();
            if(periph.getBanks().get(0).getCategories().get(6).getBits().size() > 3) {
                bitDMES2 = periph.getBanks().get(0).getCategories().get(6).getBits().get(5).getBitValue();
            }
            if((bitDMES1 == 0) && (bitDMES2 == 0)){
                return false;
            }else{
                return true;
            }
        }
        return true;
    }

    /**
     * Reports true when a stored secure-area start is not above its end. Device id 0x483 uses bits
     * 1 and 2 of category 5. 0x480 tries bits 0 and 1 and then bits 3 and 4. 0x450 tries bits 0
     * and 1 of category 6 and then bits 3 and 4 only when the category has more than three bits.
     * Other device ids yield true.
     */
    private boolean isSharkSecureAreaActivated(){
        int startValue = 0;
        int endValue = 0;
        if(configController.b.deviceId == 0x483) {
            startValue = periph.getBanks().get(0).getCategories().get(5).getBits().get(1).getBitValue();
            endValue = periph.getBanks().get(0).getCategories().get(5).getBits().get(2).getBitValue();
            if(startValue <= endValue){
                return true;
            }else{
                return false;
            }
        }else if(configController.b.deviceId == 0x480){
            startValue = periph.getBanks().get(0).getCategories().get(5).getBits().get(0).getBitValue();
            endValue = periph.getBanks().get(0).getCategories().get(5).getBits().get(1).getBitValue();
            if(startValue <= endValue){
                return true;
            }else {
                startValue = periph.getBanks().get(0).getCategories().get(5).getBits().get(3).getBitValue();
                endValue = periph.getBanks().get(0).getCategories().get(5).getBits().get(4).getBitValue();
                if (startValue <= endValue) {
                    return true;
                } else {
                    return false;
                }
            }
        }else if(configController.b.deviceId == 0x450){
            startValue = periph.getBanks().get(0).getCategories().get(6).getBits().get(0).getBitValue();
            endValue = periph.getBanks().get(0).getCategories().get(6).getBits().get(1).getBitValue();
            if(startValue <= endValue){
                return true;
            }else {
                if(periph.getBanks().get(0).getCategories().get(6).getBits().size() > 3) {
                    startValue = periph.getBanks().get(0).getCategories().get(6).getBits().get(3).getBitValue();
                    endValue = periph.getBanks().get(0).getCategories().get(6).getBits().get(4).getBitValue();
                    if (startValue <= endValue) {
                        return true;
                    } else {
                        return false;
                    }
                }else{
                    return false;
                }
            }
        }
        return true;
    }

    private void unlockchip() {
        // The unlock runs only when the button does not report itself pressed.
        if (!unlockchip.isPressed()) {
            // Popup in order to confirm that you really want to unlock-chip
            Alert alert1 = new Alert(AlertType.CONFIRMATION, LanguageUtility.getTranslatedMessage("Are you sure you want to unlock chip"));
            alert1.setHeaderText(null);
            alert1.initOwner(unlockchip.getScene().getWindow());
            ((Button) alert1.getDialogPane().lookupButton(ButtonType.CANCEL)).setText(LanguageUtility.getTranslatedMessage("Do Not Apply"));
            ((Button) alert1.getDialogPane().lookupButton(ButtonType.OK)).setText(LanguageUtility.getTranslatedMessage("Unlock chip"));
            Optional<ButtonType> result1 = alert1.showAndWait();
            if (result1.isPresent() && (result1.get() == ButtonType.CANCEL)) {
                return;
            } else if (result1.isPresent() && (result1.get() == ButtonType.OK)) {
                mainController.setProgress(0.0);
                mainController.setProgress(-1.0);
                mainController.addLogMessage(IProgrammer.MSGTYPE.Normal, true, ("Unlock chip in progress"));
                int lockOB = 0;
                // The unlock call runs synchronously on the FX thread, so the interface waits
                // until it returns.
                lockOB = programmer.unlockchip();

                // In this method a non-zero return is shown as 100%, while zero is shown as
                // progress 2 with 0%.
                if (lockOB != 0) {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            mainController.setProgress(1);
                            mainController.percent.setText("100%");

                        }
                    });
                } else {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            mainController.setProgress(2);
                            mainController.percent.setText("0%");

                        }
                    });
                }

            }
        }
    }

        /**
         * Collects every bit of periph into a name-to-text map whose format setOptionBytesSettings
         * parses back. Checkbox bits are stored in decimal, combobox bits as bare lowercase hex,
         * and all other bits as "0x" hex. For example, combobox value 10 gives "a" and text value
         * 255 gives "0xff"; a name that occurs twice keeps the last value.
         */
        public HashMap<String,String> getOptionBytesSettings () {
            HashMap<String,String> optionBytesSettings = new HashMap<String,String>();
            for (int i = 0; i < periph.getBanks().size(); i++) {
                for (int j = 0; j < periph.getBanks().get(i).getCategories().size(); j++) {
                    for (int k = 0; k < periph.getBanks().get(i).getCategories().get(j).getBits().size(); k++) {
                        if (Bit.DisplayNode.CHECKBOX == periph.getBanks().get(i).getCategories().get(j).getBits().get(k).getDisplay()) {
                            optionBytesSettings.put(periph.getBanks().get(i).getCategories().get(j).getBits().get(k).getName(), String.valueOf(periph.getBanks().get(i).getCategories().get(j).getBits().get(k).getBitValue()));
                        } else if (Bit.DisplayNode.COMBOBOX == periph.getBanks().get(i).getCategories().get(j).getBits().get(k).getDisplay()) {
                            optionBytesSettings.put(periph.getBanks().get(i).getCategories().get(j).getBits().get(k).getName(), Integer.toHexString(periph.getBanks().get(i).getCategories().get(j).getBits().get(k).getBitValue()));
                        } else {
                            optionBytesSettings.put(periph.getBanks().get(i).getCategories().get(j).getBits().get(k).getName(), "0x".concat(Integer.toHexString(periph.getBanks().get(i).getCategories().get(j).getBits().get(k).getBitValue())));
                        }
                    }
                }
            }

            return optionBytesSettings;
        }

        /**
         * Applies MainWindowController.optionBytesSetting to periph when the project's device id
         * string equals the connected one. Each value that differs is written into its Bit and
         * adds a token to a new command that replaces writeCmd. A missing map shows an error, and
         * a device id mismatch shows a different error.
         */
        public void setOptionBytesSettings () {
            Map<String, String> optionBytesSetting = MainWindowController.optionBytesSetting;
            if (optionBytesSetting == null) {
                mainController.addLogMessage(IProgrammer.MSGTYPE.Error, true, "Loading option bytes settings from the imported project settings is failed.");
                Platform.runLater(() -> com.st.updaterManager.Utility.showMsg(LanguageUtility.getTranslatedMessage("Load option bytes settings"), LanguageUtility.getTranslatedMessage("Loading option bytes settings from the imported project settings is failed.")));

            } else {

                if (configController.getDeviceID().equals(MainWindowController.projectSettingsDeviceID)) {

                    // The command is rebuilt from "-ob ", so tokens recorded earlier by the
                    // editors are discarded once the loop completes.
                    StringBuilder writeCmdStringBuilder = new StringBuilder("-ob ");
                    try {
                        for (int i = 0; i < periph.getBanks().size(); i++) {
                            for (int j = 0; j < periph.getBanks().get(i).getCategories().size(); j++) {
                                for (int k = 0; k < periph.getBanks().get(i).getCategories().get(j).getBits().size(); k++) {
                                    Bit currentBit = periph.getBanks().get(i).getCategories().get(j).getBits().get(k);
                                    if (Bit.DisplayNode.CHECKBOX == currentBit.getDisplay()) {
                                        // Checkbox values are parsed as decimal. A bit name absent
                                        // from the settings makes parseInt(null) throw, which ends
                                        // the loop in the catch below.
                                        if (currentBit.getBitValue() != Integer.parseInt(optionBytesSetting.get(currentBit.getName()))) {
                                            writeCmdStringBuilder.append(currentBit.getName()+"="+optionBytesSetting.get(currentBit.getName())+" ");
                                            currentBit.setBitValue(Integer.parseInt(optionBytesSetting.get(currentBit.getName())));
                                        }
                                    } else if (Bit.DisplayNode.COMBOBOX == currentBit.getDisplay()) {
                                        if (currentBit.getBitValue() != Integer.parseInt(optionBytesSetting.get(currentBit.getName()), 16)) {
                                            // Combobox values are parsed as hex but written to the
                                            // command in decimal; for example, a stored "a" adds
                                            // "NAME=10 ".
                                            writeCmdStringBuilder.append(currentBit.getName()+"="+ Integer.parseInt(optionBytesSetting.get(currentBit.getName()), 16) +" ");
                                            currentBit.setBitValue(Integer.parseInt(optionBytesSetting.get(currentBit.getName()), 16));
                                        }
                                    } else {
                                        // The "0x" prefix is stripped inside the shared settings
                                        // map itself, so later reads of that entry see the bare
                                        // hex. For example, "0x0ff" becomes "0ff", which parses to
                                        // 255 and adds "NAME=0xff ".
                                        if (optionBytesSetting.get(currentBit.getName()).startsWith("0x") && !optionBytesSetting.get(currentBit.getName()).isEmpty())
                                            optionBytesSetting.put(currentBit.getName(), optionBytesSetting.get(currentBit.getName()).substring(2));
                                        if (currentBit.getBitValue() != Integer.parseInt(optionBytesSetting.get(currentBit.getName()), 16)) {
                                            writeCmdStringBuilder.append(currentBit.getName()+"=0x"+Integer.toHexString(Integer.parseInt(optionBytesSetting.get(currentBit.getName()), 16))+" ");
                                            currentBit.setBitValue(Integer.parseInt(optionBytesSetting.get(currentBit.getName()), 16));
                                        }
                                    }
                                }
                            }
                        }
                        // writeCmd is assigned only after the loop, so an exception leaves the
                        // command as it was, even though Bits visited before the failure already
                        // hold the project values.
                        writeCmd = writeCmdStringBuilder.toString();


                    }catch(Exception e){
                        mainController.addLogMessage(IProgrammer.MSGTYPE.Error, true, "Loading option bytes settings from the imported project settings is failed.");
                        Platform.runLater(() -> com.st.updaterManager.Utility.showMsg(LanguageUtility.getTranslatedMessage("Load option bytes settings"), LanguageUtility.getTranslatedMessage("Loading option bytes settings from the imported project settings is failed.")));
                        return;
                    }
                    // After a successful import the option bytes tab is refreshed through
                    // mainController's tab controller so the editors show the new values.
                    mainController.optionBytesTabsController.manualRefreshOptionBytesTab();
                    mainController.addLogMessage(IProgrammer.MSGTYPE.GreenInfo, true, "Importing option bytes from project settings is done successfully !");
                    Platform.runLater(() -> com.st.updaterManager.Utility.showMsg("Load project settings", "Loading option bytes from \nproject settings is done successfully !"));
                }
                else {
                    mainController.addLogMessage(IProgrammer.MSGTYPE.Error, true, "Unable to load option bytes settings.The device ID of the imported project does not match with the connected device.");
                    Platform.runLater(() -> com.st.updaterManager.Utility.showMsg("Load project settings", "Unable to load option bytes settings.\nThe device ID of the imported project\ndoes not match with the connected device."));
                }
            }
        }

        /**
         * Runs on the write task's thread right after a write with provision_t set. For device ids
         * 0x484 and 0x478 it waits three seconds, reads two registers and picks one of four .obk
         * files under DA_Default_Config in the working directory. For 0x485 it picks the single
         * file of its own folder after the same wait. The chosen path is passed to
         * programmer.OBkeyProv as a WString.
         */
        public void  defaultDAConfigProvisionningHandler () {
            String FilePath=null;
            String currentDirectory = System.getProperty("user.dir");


            if ((configController.b.deviceId == 0x484) || (configController.b.deviceId == 0x478)) {
                try {
                    // The three-second pause comes between the write and the register reads below.
                    TimeUnit.SECONDS.sleep(3);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                //Crypto bit

                int Cryptoadress = 0x40022428;
                PointerByReference CryptoData = new PointerByReference();
                programmer.ReadMemory(Cryptoadress, CryptoData, 4);
                int dataCrypto = CryptoData.getValue().getInt(0);
                // Isolates bit 1 of the word and shifts it down. For example, 0x6 masked with 0x2
                // gives 0x2, shifted to 1.
                int Crypto = (dataCrypto) & (1 << 1);
                Crypto = Crypto >> 1;
                int CryptoTest = 1;

                //Check the TZEN bits to choose the right file to upload
                int FLASH_WRP1AR_adress = 0x40022070;
                PointerByReference FLASH_WRP1AR_DataByte = new PointerByReference();
                programmer.ReadMemory(FLASH_WRP1AR_adress, FLASH_WRP1AR_DataByte, 4);
                int Dataobtained = FLASH_WRP1AR_DataByte.getValue().getInt(0);
                // The int is sign-extended to long before the mask, so for a word whose top bit is
                // set only bits 24 to 31 plus the extended ones survive. For example, 0xC3123456
                // becomes "ffffffffc3000000", the string compared below.
                String TZEN = Long.toHexString(Dataobtained & (0xFFFFFFFFFF000000L));

                // A set bit 1 selects the NonCrypto subfolder and a clear one the Crypto
                // subfolder. Within either, the matched upper-byte value selects the Password file
                // and any other value the Certificate file.
                if (Crypto == CryptoTest) {
                    if (TZEN.equals("ffffffffc3000000")) {
                        // The separator style is chosen by SystemUtils.IS_OS_WINDOWS, so both path
                        // forms name the same relative location.
                        if (SystemUtils.IS_OS_WINDOWS) {
                            FilePath = currentDirectory.concat("\\DA_Default_Config\\STM32H5\\NonCrypto\\DA_Config_Password.obk");
                        } else {
                            FilePath = currentDirectory.concat("/DA_Default_Config/STM32H5/NonCrypto/DA_Config_Password.obk");
                        }
                    } else {
                        if (SystemUtils.IS_OS_WINDOWS) {
                            FilePath = currentDirectory.concat("\\DA_Default_Config\\STM32H5\\NonCrypto\\DA_Config_Certificate.obk");
                        } else {
                            FilePath = currentDirectory.concat("/DA_Default_Config/STM32H5/NonCrypto/DA_Config_Certificate.obk");
                        }
                    }
                } else {
                    if (TZEN.equals("ffffffffc3000000")) {
                        if (SystemUtils.IS_OS_WINDOWS) {
                            FilePath = currentDirectory.concat("\\DA_Default_Config\\STM32H5\\Crypto\\DA_Config_Password.obk");
                        } else {
                            FilePath = currentDirectory.concat("/DA_Default_Config/STM32H5/Crypto/DA_Config_Password.obk");
                        }
                    } else {
                        if (SystemUtils.IS_OS_WINDOWS) {
                            FilePath = currentDirectory.concat("\\DA_Default_Config\\STM32H5\\Crypto\\DA_Config_Certificate.obk");
                        } else {
                            FilePath = currentDirectory.concat("/DA_Default_Config/STM32H5/Crypto/DA_Config_Certificate.obk");
                        }
                    }

                }
            }

            if (configController.b.deviceId == 0x485) {
                try {
                    TimeUnit.SECONDS.sleep(3);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (SystemUtils.IS_OS_WINDOWS) {
                    FilePath = currentDirectory.concat("\\DA_Default_Config\\STM32H7RS\\DA_Config.obk");
                }else {
                    FilePath = currentDirectory.concat("/DA_Default_Config/STM32H7RS/DA_Config.obk");
                }
            }

            WString obkFilepath = new WString(FilePath);
            // The provisioning call runs on the write task's thread, after the write, before
            // succeeded() rebuilds the window.
            programmer.OBkeyProv(obkFilepath);


        }
        public void updateOBTab(boolean enableLoadOB) {
                // Lets other controllers enable or disable the project-settings import button
                // without rebuilding the window.
                importOB.setDisable(!enableLoadOB);
        }

    /**
     * Cell displaying the value of an option bit as a checkbox, a combobox,
     * a value/address pair of text fields or a single text field
     */
    private class OptionBytesCell extends TableCell<OptionBytesModel, Bit> {
        /**
         * Each editor field is replaced whenever updateItem builds a new control for this cell's
         * current Bit.
         */
        private CheckBox check;
        /**
         * Bit name used by the listeners in compact view, where the cell has no table row to read
         * the name from.
         */
        private String nodeName;
        /**
         * Kept so that check() can detach it while the box is set from the Bit, which stops the
         * initial display from adding a command token.
         */
        private ChangeListener<Boolean> listener;
        private ComboBox<String> combo;
        /**
         * Kept so that keepComboBox can detach it while re-selecting the current entry.
         */
        private ChangeListener<String> handler;
        private TextField text1;
        private TextField text2;
        /**
         * Container that places the value and address fields side by side for value/address bits.
         */
        private HBox hbox;
        /**
         * Each of these two listeners detaches the other while writing the value it computed into
         * the other field, so the two fields do not keep updating each other.
         */
        private ChangeListener<String> text1Listener = null;
        private ChangeListener<String> text2Listener = null;
        private TextField text;

        public void setNodeName(String nodeName) {
            this.nodeName = nodeName;
        }

        @Override
        protected void updateItem(Bit item, boolean empty) {
            // Every call builds a new editor control for the Bit, so a cell reused by the table
            // never keeps an editor from its previous row.
            super.updateItem(item, empty);
            if (item != null) {
                if (isEmpty()) {
                    setText(null);
                    setGraphic(null);
                    return;
                }
                if (item.getDisplay() == Bit.DisplayNode.CHECKBOX) {
                    checkBoxCell();
                    // A bit value of 0 shows the box clear and any other value shows it ticked;
                    // check() does this with the listener detached, so no token is added.
                    if (item.getBitValue() == 0) {
                        check(false);
                    } else {
                        check(true);
                    }
                    setGraphic(check);
                } else if (item.getDisplay() == Bit.DisplayNode.COMBOBOX) {
                    comboBoxCell();
                    // The choices are the Bit's values as uppercase hex, the same form that the
                    // description column lists.
                    for (int i = 0; i < item.getValues().size(); i++) {
                        combo.getItems().add(Integer.toHexString(item.getValues().get(i).getValue()).toUpperCase());
                    }
                    combo.setOnAction(null);
                    // This first selection reaches the handler with a null old value, so it only
                    // sets the Bit and adds no token. keepComboBox then re-selects the same index
                    // with the handler detached.
                    combo.getSelectionModel().select(Integer.toHexString(item.getBitValue()).toUpperCase());
                    setGraphic(combo);
                    keepComboBox(combo.getSelectionModel().getSelectedIndex());
                } else if (item.getDisplay() == Bit.DisplayNode.TEXTFIELDS) {
                    // The address shown is the value times the multiplier plus the offset. For
                    // example, a multiplier of 16 and an offset of 256 turn value 0x5 into 0x150.
                    int multiplier = item.getEquation().getMultiplier();
                    int offset = item.getEquation().getOffset();
                    twoTextFieldsCell(item, multiplier, offset);
                    if (item.getName().contains("SEC_AREA")) {
                        // SEC_AREA values are displayed on three hex digits
                        if (Integer.toHexString(item.getBitValue()).length() == 1) {
                            text1.setText("0x00" + Integer.toHexString(item.getBitValue()));
                        }
                        if (Integer.toHexString(item.getBitValue()).length() == 2) {
                            text1.setText("0x0" + Integer.toHexString(item.getBitValue()));
                        }
                        if (Integer.toHexString(item.getBitValue()).length() >= 3) {
                            text1.setText("0x" + Integer.toHexString(item.getBitValue()));
                        }
                        text2.setText("0x" + Integer.toHexString(item.getBitValue() * multiplier + offset));
                        text2.setDisable(true);
                    } else {
                        // Other value/address bits keep the address field editable, and an address
                        // entered there is converted back into a value.
                        text1.setText("0x" + Integer.toHexString(item.getBitValue()));
                        text2.setText("0x" + Integer.toHexString(item.getBitValue() * multiplier + offset));
                        text2.setDisable(false);
                    }
                    setGraphic(hbox);
                } else {
                    textFieldCell();
                    // Bits with any other display show one field holding the value as "0x" hex.
                    text.setText("0x" + Integer.toHexString(item.getBitValue()));
                    setGraphic(text);
                }
            }
        }

        private void checkBoxCell() {
            check = new CheckBox();
            setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            setAlignment(Pos.CENTER);
            setEditable(true);
            // Without configController.b no listener is attached. check() then returns early, so
            // the box stays unticked and changes to it add no token.
            if (configController.b == null) {
                return;
            }
            final int DEVICEid = configController.b.deviceId;
            listener = new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                    String name;
                    if (isCompact) {
                        name = nodeName;
                    } else {
                        // In table view the name is read from the first column of this cell's row.
                        name = (String) getTableView().getColumns().get(0).getCellData(getIndex());
                    }
                    if (newValue) {
                        // The Bit is changed before the command, so export and refresh see the new
                        // value even if the command is discarded later.
                        getItem().setBitValue(1);
                    } else {
                        getItem().setBitValue(0);
                    }
                    Image imageIcon = new Image(getClass().getResourceAsStream("/images/RM0444.png"));
                    Tooltip checkTooltip = new Tooltip("refer to reference manual RM0444");
                    // For nBOOT1 on device id 0x460, a reference tooltip with an icon is attached
                    // to the box after its first change.
                    if (name.equalsIgnoreCase("nBOOT1") && DEVICEid == 0x460) {
                        check.setTooltip(checkTooltip);
                        checkTooltip.setGraphic(new ImageView(imageIcon));
                    }
                    // Replace the previous value of this bit in the command
                    if (name.equalsIgnoreCase("RDP")) {
                        // RDP is matched without a leading space, and a previous RDP=0xBB or
                        // RDP=0xA5 token is removed before the new one is added. Ticked appends
                        // 0xBB and unticked appends 0xA5.
                        if (writeCmd.contains(name)) {
                            writeCmd = writeCmd.replaceFirst(name + "=((0xBB)|(0xA5)) ", "");
                        }
                        if (newValue) {
                            writeCmd = writeCmd + name + "=0xBB ";
                        } else {
                            writeCmd = writeCmd + name + "=0xA5 ";
                        }
                    } else {
                        // Other names get a leading space, so a bit named A does not match inside
                        // a token for XA. Ticking and then unticking A turns "-ob  A=1 " back into
                        // "-ob " and then into "-ob  A=0 ".
                        name = " " + name;
                        if (writeCmd.contains(name)) {
                            writeCmd = writeCmd.replaceFirst(name + "=(0|1) ", "");
                        }
                        if (newValue) {
                            writeCmd = writeCmd + name + "=1 ";
                        } else {
                            writeCmd = writeCmd + name + "=0 ";
                        }
                    }
                }
            };
            check.selectedProperty().addListener(listener);
        }

        private void comboBoxCell() {
            // The combobox is rebuilt for every displayed Bit, and its listener is attached before
            // the choices are filled.
            combo = new ComboBox<String>();
            setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            setAlignment(Pos.CENTER);
            setEditable(true);
            getItem().getBitValue();
            handler = new ChangeListener<String>() {
                @Override
                public void changed(ObservableValue<? extends String> ov, String oldValue, String newValue) {
                    String name;
                    if (isCompact) {
                        name = nodeName;
                    } else {
                        name = (String) getTableView().getColumns().get(0).getCellData(getIndex());
                    }
                    boolean isRender = false;
                    // No previous value: the combobox is being filled, the command is not changed
                    if (oldValue == null) {
                        isRender = true;
                    } else {
                        if (writeCmd.contains(" " + name + "=") && !isRender) {
                            // A previous " NAME=digits " token is removed, and the new choice is
                            // appended in decimal; selecting "1F" appends " NAME=31 ".
                            writeCmd = writeCmd.replaceFirst(" " + name + "=([0-9]+) ", "");
                        }
                        writeCmd = writeCmd + " " + name + "=" + Integer.parseInt(combo.getSelectionModel().getSelectedItem(), 16) + " ";
                    }
                    // The Bit receives the hex choice parsed back to an int, so selecting "1F"
                    // stores 31.
                    getItem().setBitValue(Integer.parseInt(newValue, 16));
                }
            };
            combo.valueProperty().addListener(handler);
        }

        private void twoTextFieldsCell(final Bit item, final int multiplier, final int offset) {
            // The value field is 70 pixels wide and the address field 100, each preceded by its
            // label, in a centred row.
            text1 = new TextField();
            text1.setMaxWidth(70);
            text2 = new TextField();
            text2.setMaxWidth(100);
            HBox hbox1 = new HBox(new Label(LanguageUtility.getTranslatedMessage("Value")), text1);
            hbox1.setSpacing(2);
            hbox1.setAlignment(Pos.CENTER);
            HBox hbox2 = new HBox(new Label(LanguageUtility.getTranslatedMessage("Address")), text2);
            hbox2.setSpacing(2);
            hbox2.setAlignment(Pos.CENTER);
            hbox = new HBox();
            hbox.setSpacing(10);
            hbox.getChildren().addAll(hbox1, hbox2);
            hbox.setAlignment(Pos.CENTER);
            setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            setEditable(true);

            // Value changed: compute the address
            text1Listener = new ChangeListener<String>() {
                @Override
                public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                    // Only "0x"-prefixed text longer than the prefix is acted on, so partially
                    // typed input such as "0" or "0x" is ignored.
                    if (newValue.startsWith("0x") && newValue.length() > 2) {
                        text2.textProperty().removeListener(text2Listener);
                        long newInt = 0;
                        try {
                            newInt = Long.decode(newValue);
                        } catch (NumberFormatException e) {
                            return;
                        }
                        // The address is computed as a long and later cut to an int, then
                        // zero-padded to eight hex digits. For example, value 0x5 with multiplier
                        // 16 and offset 256 shows 0x00000150.
                        final long value = newInt * multiplier + offset;
                        // The address field is written later on the FX thread, with its listener
                        // detached until it is reattached after the write. The Bit then takes the
                        // decoded value.
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                String val = Integer.toHexString((int) value);
                                int diffValSize = 8 - val.length();
                                if (val.length() < 8) {
                                    for (int i = 0; i < diffValSize; i++) {
                                        val = "0" + val;
                                    }
                                }
                                text2.setText("0x" + val);
                                text2.textProperty().addListener(text2Listener);
                                item.setBitValue(Long.decode(newValue).intValue());
                            }
                        });
                        // A token is added only for a real edit. The first fill has an empty old
                        // value, and an unchanged value adds nothing. A previous NAME=0x... or
                        // decimal token is removed first.
                        if (!oldValue.isEmpty() && !newValue.equals(oldValue)) {
                            String name;
                            if (isCompact) {
                                name = nodeName;
                            } else {
                                name = (String) getTableView().getColumns().get(0).getCellData(getIndex());
                            }
                            if (writeCmd.contains(name)) {
                                writeCmd = writeCmd.replaceFirst(name + "=((0x[0-9a-fA-F]{1,8})|[0-9]+) ", "");
                            }
                            writeCmd = writeCmd + name + "=" + text1.getText() + " ";
                        }
                    }
                }
            };
            // Address changed: compute the value
            text2Listener = new ChangeListener<String>() {
                @Override
                public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                    if (newValue.startsWith("0x") && newValue.length() > 2) {
                        text1.textProperty().removeListener(text1Listener);
                        int newInt = 0;
                        int remain = 0;
                        try {
                            newInt = Integer.decode(newValue);
                        } catch (NumberFormatException e) {
                            return;
                        }
                        // Turns an address back into a value by dividing its distance from the
                        // offset by the multiplier and rounding up any positive remainder. For
                        // example, 0x155 (341) with offset 256 and multiplier 16 gives 85 / 16 =
                        // 5, remainder 5, so 6.
                        remain = (newInt - offset) % multiplier;
                        remain = remain > 0 ? 1 : 0;
                        final int value = (newInt - offset) / multiplier + remain;
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                // A negative result shows 0x0 in the value field, but the Bit
                                // still receives the negative value. SEC_AREA values are padded to
                                // three digits as elsewhere.
                                if (value < 0) {
                                    text1.setText("0x0");
                                } else if (item.getName().contains("SEC_AREA") && Integer.toHexString(value).length() == 1) {
                                    text1.setText("0x00" + Integer.toHexString(value));
                                } else if (item.getName().contains("SEC_AREA") && Integer.toHexString(value).length() == 2) {
                                    text1.setText("0x0" + Integer.toHexString(value));
                                } else {
                                    text1.setText("0x" + Integer.toHexString(value));
                                }
                                text1.textProperty().addListener(text1Listener);
                                item.setBitValue(value);
                                // As in the value listener, a token is added only when the address
                                // changed from a non-empty old text, and it uses the value text
                                // just written.
                                if (!oldValue.isEmpty() && !newValue.equals(oldValue)) {
                                    String name;
                                    if (isCompact) {
                                        name = nodeName;
                                    } else {
                                        name = (String) getTableView().getColumns().get(0).getCellData(getIndex());
                                    }
                                    if (writeCmd.contains(name)) {
                                        writeCmd = writeCmd.replaceFirst(name + "=((0x[0-9a-fA-F]{1,8})|[0-9]+) ", "");
                                    }
                                    writeCmd = writeCmd + name + "=" + text1.getText() + " ";
                                }
                            }
                        });
                    }
                }
            };
            text1.textProperty().addListener(text1Listener);
            text2.textProperty().addListener(text2Listener);
            // Keep only hexadecimal characters
            text1.textProperty().addListener(new ChangeListener<String>() {
                @Override
                public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                    if (!newValue.matches("[0-9a-fA-F]*")) {
                        text1.setText(newValue.replaceAll("[^0-9a-fA-Fx]", ""));
                    }
                }
            });
            text2.textProperty().addListener(new ChangeListener<String>() {
                @Override
                public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                    if (!newValue.matches("[0-9a-fA-F]*")) {
                        text2.setText(newValue.replaceAll("[^0-9a-fA-Fx]", ""));
                    }
                }
            });
        }

        private void textFieldCell() {
            // Creates the single-field editor with its own token listener and the same hex filter
            // used by the value/address fields.
            text = new TextField();
            text.setMaxWidth(100);
            setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            setAlignment(Pos.CENTER);
            setEditable(true);
            text.textProperty().addListener(new ChangeListener<String>() {
                @Override
                public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                    // The same rules as the value field apply: a decodable "0x" value that really
                    // changed from a non-empty old text replaces this bit's earlier token.
                    if (newValue.startsWith("0x") && newValue.length() > 2) {
                        if (!NumberUtils.isCreatable(newValue)) {
                            return;
                        }
                        if (!oldValue.isEmpty() && !newValue.equals(oldValue)) {
                            String name;
                            if (isCompact) {
                                name = nodeName;
                            } else {
                                name = (String) getTableView().getColumns().get(0).getCellData(getIndex());
                            }
                            if (writeCmd.contains(name)) {
                                writeCmd = writeCmd.replaceFirst(name + "=((0x[0-9a-fA-F]{1,8})|[0-9]+) ", "");
                            }
                            writeCmd = writeCmd + name + "=" + text.getText() + " ";
                        }
                    }
                }
            });
            // Keep only hexadecimal characters
            text.textProperty().addListener(new ChangeListener<String>() {
                @Override
                public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                    if (!newValue.matches("[0-9a-fA-F]*")) {
                        text.setText(newValue.replaceAll("[^0-9a-fA-Fx]", ""));
                    }
                }
            });
        }

        // Select the checkbox without updating the command
        private void check(boolean value) {
            // Without a listener this method returns before selecting, so it works only after
            // checkBoxCell has attached one.
            if (listener == null) {
                return;
            }
            check.selectedProperty().removeListener(listener);
            check.setSelected(value);
            check.selectedProperty().addListener(listener);
        }

        // Select the combobox entry without updating the command
        private void keepComboBox(int index) {
            // Re-selecting with the handler detached keeps the command unchanged while the cell is
            // filled.
            combo.valueProperty().removeListener(handler);
            combo.getSelectionModel().select(index);
            combo.valueProperty().addListener(handler);
        }
    }
    }
