/*
 * Drives a JavaFX security window for debug authentication. It gathers password, key and
 * certificate file choices plus eight permission rows, encodes the rows as a string of '1' and '0'
 * characters, and writes these values into native memory through JNA pointers owned by the
 * Programmer singleton. A discovery flag in native memory links the steps: the disco thread reads
 * it to pick which panels to show, and the setup methods and getInput write 11 into it once the
 * inputs are stored. A discoverState counter passed in by callers gates the setup methods, and
 * each setup resets it to 0. The auth thread calls DebugAuth and keeps its return code.
 */
package com.st.controllers;
import com.st.api.Programmer;
import com.st.app.Main;
import com.st.controllers.Translation.LanguageUtility;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Tab;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;

public class SecurityWindowController implements Initializable {

    @FXML
    private Tab FastRomTab;
    @FXML
    private Button LockRDP1;
    
    @FXML
    public Hyperlink TPCHypLink;

    @FXML
    private TextFlow xCubeLogContent;
    @FXML
    private TextFlow sspLogContent;

    @FXML
    private ComboBox<String> DAKeyFile;
    @FXML
    private ComboBox<String> DACertFile;
    @FXML
    private ComboBox<String> DAPwdFile;
    @FXML
    private TableColumn Index;
    @FXML
    private TableColumn Type;
    @FXML
    private TableColumn Size;
    @FXML
    private TableColumn Address;

    @FXML
    private Button BD;
   
    
    @FXML
    private VBox V1;
    @FXML
    private VBox V2;
    @FXML
    private VBox V3;
    
    @FXML
    private VBox V4;
    
    @FXML
    private HBox H1;
    @FXML
    private HBox H2;
    @FXML
    private HBox H3;
    
    @FXML
    private HBox H4;
    @FXML
    private HBox s1;
    @FXML
    private HBox s2;
    @FXML
    private HBox s3;
    
    @FXML
    private HBox s3b;
    @FXML
    private HBox e3b;
    
    @FXML
    private HBox e1;
    @FXML
    private HBox e2;
    @FXML
    private HBox e3;

    @FXML
    private TableView<permissions> check;


    @FXML
    private ComboBox deviceCbx;

    ObservableList<parsed> discoveryParams = FXCollections.observableArrayList();
    /**
     * Permission rows for the check table. disco refills this list with eight entries, and the
     * encoding loops read exactly the first eight in order, so row order sets each bit's position
     * in the encoded string.
     */
    ObservableList<permissions> permissionData = FXCollections.observableArrayList();

    /**
     * Shared Programmer instance that supplies the native pointers written here, the isMPU flag
     * and the DebugAuth call.
     */
    private Programmer prog = Programmer.getInstance();
    /**
     * Null until assigned; discoveryWithPasswords and auth dereference it, so it must be set
     * before either of them runs.
     */
    private ConfigController configController = null;
    /**
     * Null until assigned; the setup methods use its progress bar and percent label, so it must be
     * set before they run.
     */
    private MainWindowController mainController = null;
    /**
     * Both release-note handlers pass this value to openReleaseNote as it is, and it is null
     * unless something assigns it.
     */
    private Path xCubePath = null;

    /**
     * Copies the chosen file names into the caller's AtomicReferences, writes them and the
     * permission bits into the given native buffers, then raises the discovery flag and
     * reconnects. Either alert returns early and leaves all pointers and the state untouched.
     */
    private void discoveryWithPasswords(AtomicInteger discoverState, AtomicReference pwd, AtomicReference key, AtomicReference certif, AtomicReference permissionBits
            , Pointer pwdPointer, Pointer keyPointer, Pointer certPointer, Pointer perPointer, Pointer discoveryPointer, ActionEvent event) {

        // Only state 1 allows setup to go on; any other value shows the "click Discover" alert in
        // the else branch.
        if (discoverState.get() == 1) {

            // The password file is required here, unlike in discoverySetup.
            if (DAPwdFile.getSelectionModel().getSelectedItem() == null) {
                Alert message = new Alert(AlertType.ERROR, LanguageUtility.getTranslatedMessage("please enter the correct file path"));
                message.setHeaderText(null);
                message.initOwner(LockRDP1.getScene().getWindow());
                message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                message.showAndWait();
                return;
            } else {

                // A progress of -1 makes the JavaFX bar indeterminate. An empty combo leaves its
                // reference holding what the caller put there, and that value is written to native
                // memory below.
                if (DAPwdFile.getItems().size() != 0) {
                    mainController.progressBar.setProgress(-1);
                    pwd.set(DAPwdFile.getSelectionModel().getSelectedItem());
                }
                if (DAKeyFile.getItems().size() != 0) {
                    key.set(DAKeyFile.getSelectionModel().getSelectedItem());
                }
                if (DACertFile.getItems().size() != 0) {
                    certif.set(DACertFile.getSelectionModel().getSelectedItem());
                }

                permissions permission;
                int i = 0;
                String bits = "";

                // one '1'/'0' character per permission row
                if (!permissionData.isEmpty()) {
                    // Reads rows 0 to 7 in table order, so permissionData must hold at least eight
                    // rows. For example, if only rows 0 and 3 are selected, the string is
                    // "10010000".
                    for (i = 0; i < 8; i++) {

                        permission = permissionData.get(i);
                        boolean selected = permission.select.isSelected();
                        if (selected) {
                            bits = bits + "1";
                        } else {
                            bits = bits + "0";
                        }
                    }

                    // Left unset when there are no rows, so perPointer then receives whatever the
                    // reference already held.
                    permissionBits.set(bits);
                }

                if (DAPwdFile.getSelectionModel().getSelectedItem() != null) {
                    // JNA setString writes the string at offset 0 followed by a terminating NUL,
                    // so the native buffer must be large enough for the whole file name.
                    pwdPointer.setString(0, (String) pwd.get());
                    String s = pwdPointer.getString(10);
                }

                // The key and certificate are written even when their combos were empty, using
                // whatever the references already hold.
                keyPointer.setString(0, (String) key.get());

                certPointer.setString(0, (String) certif.get());
                String s = certPointer.getString(0);

                perPointer.setString(0, (String) permissionBits.get());

                // The flag is set to 1 first and raised to 11 below only while a password is
                // selected.
                discoveryPointer.setInt(0, 1);

                if (this.DAPwdFile.getSelectionModel().getSelectedItem() != null) {
                    // This is the same value 11 that getInput and discoverySetup write after they
                    // store their inputs.
                    discoveryPointer.setInt(0, 11);

                    // Swaps the step indicators: s1 and e3b are shown, e1 and s3b are hidden.
                    // setManaged(false) also takes the hidden boxes out of layout, so they use no
                    // space.
                    s1.setVisible(true);
                    s1.setManaged(true);
                    e1.setVisible(false);
                    e1.setManaged(false);
                    s3b.setVisible(false);
                    s3b.setManaged(false);
                    e3b.setVisible(true);
                    e3b.setManaged(true);

                    // The disconnect and connect run only after every buffer and the flag have
                    // been written.
                    configController.disconnect();
                    configController.connect();

                    BD.setDisable(false);
                    discoveryPointer.getInt(0);

                    // With the state back at 0, another call shows the "click Discover" alert
                    // until discovery sets the state to 1 again.
                    discoverState.set(0);
                    // Any progress of 1 or more draws a full bar, and the percent label is set to
                    // match.
                    mainController.progressBar.setProgress(100);
                    mainController.progressBar.setStyle("-fx-accent: #BACB16");
                    mainController.percent.setText("100%");

                }

            }
        } else {
            Alert message = new Alert(AlertType.ERROR, LanguageUtility.getTranslatedMessage("please click on Discover button"));
            message.setHeaderText(null);
            message.initOwner(LockRDP1.getScene().getWindow());
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            message.showAndWait();
            return;
        }
    }

    /**
     * Follows the flow of discoveryWithPasswords but without a password. Empty combos fall back to
     * fixed default strings. It writes the key, certificate and bits to native buffers, stores the
     * index of the last selected permission in countPointer and sets the flag to 11.
     */
    private void discoverySetup(AtomicInteger discoverState, Pointer keyPointer, Pointer certPointer, Pointer perPointer, Pointer countPointer, Pointer discoveryPointer, ActionEvent event) {

        if (discoverState.get() == 1) {
            mainController.progressBar.setProgress(-1);
            String pwd, key, certif, permissionBits;

            // These defaults are kept only when a combo has no items; a combo that has items but
            // no selection gives null instead.
            pwd = "aaaaaaa";
            key = "bbbbbbb";
            certif = "cccccc";
            permissionBits = "ddddd";

            if (DAPwdFile.getItems().size() != 0) {
                pwd = (String) DAPwdFile.getSelectionModel().getSelectedItem();
            }
            if (DAKeyFile.getItems().size() != 0) {
                key = (String) DAKeyFile.getSelectionModel().getSelectedItem();
            }
            if (DACertFile.getItems().size() != 0) {
                certif = (String) DACertFile.getSelectionModel().getSelectedItem();
            }

            permissions permission;
            int i = 0;
            String bits = "";
            // index of the last selected permission, 20 when none is selected
            int count = 20;

            if (!permissionData.isEmpty()) {
                // Example: if rows 1 and 4 are selected, the string is "01001000" and count is 4,
                // the last index the loop set. If nothing is selected, the string is "00000000"
                // and count stays 20.
                for (i = 0; i < 8; i++) {

                    permission = permissionData.get(i);
                    boolean selected = permission.select.isSelected();

                    if (selected) {
                        bits = bits + "1";
                        count = i;
                    } else {
                        bits = bits + "0";
                    }
                }
                // With no rows, the fixed default string set above is written instead.
                permissionBits = bits;
            }

            keyPointer.setString(0, key);

            certPointer.setString(0, certif);
            String s = certPointer.getString(0);

            perPointer.setString(0, permissionBits);

            s = perPointer.getString(0);

            // Writes the computed index as an int at offset 0 of countPointer.
            countPointer.setInt(0, count);

            discoveryPointer.setInt(0, 11);

            // Shows s2 and e3 and hides e2 and s3, removing the hidden boxes from layout.
            s2.setVisible(true);
            s2.setManaged(true);
            e2.setVisible(false);
            e2.setManaged(false);
            s3.setVisible(false);
            s3.setManaged(false);
            e3.setVisible(true);
            e3.setManaged(true);

            // As in discoveryWithPasswords, the state returns to 0, so a new discovery is needed
            // before another setup.
            discoverState.set(0);
            i = keyPointer.getInt(0);
            BD.setDisable(false);
            mainController.progressBar.setProgress(100);
            mainController.progressBar.setStyle("-fx-accent: #BACB16");
            mainController.percent.setText("100%");
        } else {
            Alert message = new Alert(AlertType.ERROR, LanguageUtility.getTranslatedMessage("please click on Discover button"));
            message.setHeaderText(null);
            message.initOwner(LockRDP1.getScene().getWindow());
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            message.showAndWait();
            return;
        }
    }

    /**
     * Shows an error when the TPC file does not exist. Otherwise it asks the main window's
     * services to open PathTPC.
     */
    private void launchTpc(File TPC, MainWindowController OpenLink, String PathTPC, ActionEvent event) {
        if (!TPC.exists()) {

            Alert v = new Alert(AlertType.ERROR, LanguageUtility.getTranslatedMessage("Cannot launch TPC for the current install package"));
            v.initOwner(TPCHypLink.getScene().getWindow());
            v.setHeaderText(null);
            v.initOwner(Main.parentStage);
            v.showAndWait();
            return;
        } else {
            // showDocument gets PathTPC, not the File's path, so both arguments must point to the
            // same location for the existence check to mean anything.
            MainWindowController.services.showDocument(PathTPC);
        }
    }

    /**
     * Both release-note handlers do the same thing: pass xCubePath to openReleaseNote.
     */
    private void openXCubeReleaseNoteFromA(ActionEvent event) {
        openReleaseNote(xCubePath);
    }

    private void openXCubeReleaseNoteFromB(ActionEvent event) {
        openReleaseNote(xCubePath);
    }

    /**
     * Builds the log content only when the tab becomes selected and its text flow is still empty,
     * so switching back to the tab does not append the content again.
     */
    private void onSspLogTabSelected(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
        if (newValue && sspLogContent.getChildren().isEmpty()) {
            displayXCubeMainChanges();
        }
    }

    /**
     * Same lazy rule for the xCube log tab: content is built only while xCubeLogContent has no
     * children.
     */
    private void onXCubeLogTabSelected(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
        if (newValue && xCubeLogContent.getChildren().isEmpty()) {
            displayXCubeMainChanges();
        }
    }

    /**
     * On every change it refreshes the file selection and the RDP tab, passing true when the first
     * device entry is selected. When newValue is true it initialises the device and locks the
     * combo, and when false it unlocks the combo.
     */
    private void onDeviceSelectionChanged(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {

        setSelectRSSeFile();
        updateRDPRegTab(deviceCbx.getSelectionModel().getSelectedIndex() == 0);

        if (newValue) {
            initSelectedDevice();
            deviceCbx.setDisable(true);
        } else {
            deviceCbx.setDisable(false);
        }

        // FastRomTab is disabled whenever prog reports an MPU, and enabled otherwise.
        FastRomTab.setDisable(prog.isMPU);
    }

    public class discoveryParams {

    }

    /**
     * Name/value row held in observable properties. The getters and setters use the same property
     * objects, so anything bound to them sees changes in place.
     */
    public class parsed {

        public SimpleStringProperty name;
        public SimpleStringProperty value;

        public parsed(String name, String value) {
            this.name = new SimpleStringProperty(name);
            this.value = new SimpleStringProperty(value);
        }

        public String getName() {
            return name.get();
        }

        public void setName(String name) {
            this.name.set(name);
        }

        public String getValue() {
            return value.get();
        }

        public void setValue(String value) {
            this.value.set(value);
        }

    }

    /**
     * One permission row with a label and its own RadioButton. No ToggleGroup is set here, so each
     * row's selection is independent, and the bit-encoding loops read it directly.
     */
    public class permissions {

        public SimpleStringProperty name;
        public RadioButton select;

        public permissions(String name) {
            this.name = new SimpleStringProperty(name);
            this.select = new RadioButton();
        }

        public String getName() {
            return name.get();
        }

        public void setName(String name) {
            this.name.set(name);
        }

        public RadioButton getSelect() {
            return select;
        }

        /**
         * Replacing the button changes which control the encoding loops read for this row.
         */
        public void setSelect(RadioButton select) {
            this.select = select;
        }

    }

    /**
     * Reads the native discovery flag. A value of 1 rebuilds the eight rows and shows V3/H3 only.
     * A value of 2 rebuilds them and shows V1/H1 and V2/H2. Any other value changes nothing.
     */
    class disco extends Thread {

        @Override
        public void run() {

            Pointer discoveryPointer = prog.getDiscoveryPointer();
            if (discoveryPointer.getInt(0) == 1) {
                // Clearing first ensures exactly eight rows, the count the encoding loops read.
                permissionData.clear();
                permissionData.addAll(
                        new permissions("Non-Secure Intrusive Debug (Level1)"),
                        new permissions("Non-Secure Intrusive Debug (Level2)"),
                        new permissions("Non-Secure Intrusive Debug (Level3)"),
                        new permissions("Secure Intrusive Debug (Level1)"),
                        new permissions("Secure Intrusive Debug (Level2)"),
                        new permissions("Secure Intrusive Debug (Level3)"),
                        new permissions("Partial Regression"),
                        new permissions("Full Regression"));
                check.setItems(permissionData);
                permissions permission = permissionData.get(1);

                // Sets a fixed row height of 40 pixels and a minimum table width of 400.
                check.setFixedCellSize(40);
                check.setMinWidth(400);

                V1.setVisible(false);
                V1.setManaged(false);
                H1.setVisible(false);
                H1.setManaged(false);

                V2.setVisible(false);
                V2.setManaged(false);
                H2.setVisible(false);
                H2.setManaged(false);

                V3.setVisible(true);
                V3.setManaged(true);
                H3.setVisible(true);
                H3.setManaged(true);

                // V4 and H4 are hidden but stay managed, so they still take up layout space.
                V4.setVisible(false);
                V4.setManaged(true);
                H4.setVisible(false);
                H4.setManaged(true);

            }

            // Reads the native flag again rather than using else, so this check sees the current
            // value.
            if (discoveryPointer.getInt(0) == 2) {
                permissionData.clear();
                permissionData.addAll(
                        new permissions("Non-Secure Intrusive Debug (Level1)"),
                        new permissions("Non-Secure Intrusive Debug (Level2)"),
                        new permissions("Non-Secure Intrusive Debug (Level3)"),
                        new permissions("Secure Intrusive Debug (Level1)"),
                        new permissions("Secure Intrusive Debug (Level2)"),
                        new permissions("Secure Intrusive Debug (Level3)"),
                        new permissions("Partial Regression"),
                        new permissions("Full Regression"));
                check.setItems(permissionData);
                permissions permission = permissionData.get(1);

                check.setFixedCellSize(40);
                check.setMinWidth(400);

                V1.setVisible(true);
                V1.setManaged(true);
                H1.setVisible(true);
                H1.setManaged(true);

                V2.setVisible(true);
                V2.setManaged(true);
                H2.setVisible(true);
                H2.setManaged(true);

                V3.setVisible(false);
                V3.setManaged(false);
                H3.setVisible(false);
                H3.setManaged(false);

                // Only visibility changes here; V4 and H4 keep whatever managed state they had.
                V4.setVisible(false);
                H4.setVisible(false);

            }
        }
    }

    /**
     * Gathers input like discoverySetup but changes nothing in the UI. It applies defaults for
     * empty combos and builds the eight-row bit string. It writes the password, key, certificate
     * and bits into the Programmer's native buffers, and sets the discovery flag to 11 only after
     * all of them are filled.
     */
    class getInput extends Thread {

        @Override
        public void run() {
            String pwd, key, certif, permissionBits;

            pwd = "aaaaaaa";
            key = "bbbbbbb";
            certif = "cccccc";
            permissionBits = "ddddd";

            if (DAPwdFile.getItems().size() != 0) {
                pwd = (String) DAPwdFile.getSelectionModel().getSelectedItem();
            }
            if (DAKeyFile.getItems().size() != 0) {
                key = (String) DAKeyFile.getSelectionModel().getSelectedItem();
            }
            if (DACertFile.getItems().size() != 0) {
                certif = (String) DACertFile.getSelectionModel().getSelectedItem();
            }

            permissions permission;
            int i = 0;
            String bits = "";

            if (!permissionData.isEmpty()) {
                for (i = 0; i < 8; i++) {

                    permission = permissionData.get(i);
                    boolean selected = permission.select.isSelected();
                    if (selected) {
                        bits = bits + "1";
                    } else {
                        bits = bits + "0";
                    }
                }

                permissionBits = bits;
            }

            // Each pointer is fetched from prog when it is written rather than passed in.
            Pointer pwdPointer = prog.getPwdPointer();
            pwdPointer.setString(0, pwd);

            Pointer keyPointer = prog.getKeyPointer();
            keyPointer.setString(0, key);

            Pointer certPointer = prog.getCertPointer();
            certPointer.setString(0, certif);

            Pointer perPointer = prog.getPerPointer();
            perPointer.setString(0, permissionBits);

            Pointer discoveryPointer = prog.getDiscoveryPointer();
            discoveryPointer.setInt(0, 11);
        }
    }

    /**
     * Calls DebugAuth with fixed strings and the selected serial, and keeps the return code in its
     * result field for a caller to read after the thread ends.
     */
    class auth extends Thread {

        int result;

        @Override
        public void run() {
            // Thread.interrupted() also clears the interrupt flag. An interrupted thread skips the
            // whole body, so the result field stays 0.
            if (!Thread.interrupted()) {

                Pointer discoveryPointer = prog.getDiscoveryPointer();

                // A flag of 1 shows the abort error, and authentication then goes ahead anyway.
                if (discoveryPointer.getInt(0) == 1) {

                    Alert message = new Alert(AlertType.ERROR, LanguageUtility.getTranslatedMessage("You cannot abort authentication !"));

                    message.setHeaderText(null);
                    message.initOwner(LockRDP1.getScene().getWindow());
                    message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                    message.showAndWait();
                }

                String pwd, key, certif, permissionBits;

                pwd = "aaaaaaa";
                key = "bbbbbbb";
                certif = "cccccc";
                permissionBits = "ddddd";

                // WString passes each value to the native call as a wide-character string.
                WString pwdString = new WString(pwd);
                WString keyString = new WString(key);
                WString certString = new WString(certif);
                WString perString = new WString(permissionBits);
                // The selected serial comes from configController, which must be non-null at this
                // point.
                WString SN = new WString(configController.selectedSerial);

                // 99 stays the result when DebugAuth throws, after the communication error alert
                // is shown.
                int result = 99;

                try {
                    result = prog.DebugAuth(pwdString, keyString, certString, perString, 2, SN);

                } catch (Exception e) {

                    Alert message = new Alert(AlertType.ERROR, LanguageUtility.getTranslatedMessage("Communication error"));
                    message.setHeaderText(null);
                    message.initOwner(LockRDP1.getScene().getWindow());
                    message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                    message.showAndWait();

                }

                // The local variable hides the field inside run, so this line copies the outcome
                // out to the field.
                this.result = result;

            }
        }
    }

    /**
     * Table row with index, type, size and address properties. Their names match the Index, Type,
     * Size and Address column fields.
     */
    public class ParsedInfoModel {

        private SimpleIntegerProperty Index;
        private SimpleStringProperty Type;
        private SimpleIntegerProperty Size;

        private SimpleStringProperty Address;

        public ParsedInfoModel(int Index, String Type, int Size, String Address) {
            this.Index = new SimpleIntegerProperty(Index);
            this.Type = new SimpleStringProperty(Type);
            this.Size = new SimpleIntegerProperty(Size);
            this.Address = new SimpleStringProperty(Address);
        }

        public int getIndex() {
            return Index.get();
        }

        public void setIndex(int Index) {
            this.Index.set(Index);
        }

        public String getType() {
            return Type.get();
        }

        public void setType(String Type) {
            this.Type.set(Type);
        }

        public int getSize() {
            return Size.get();
        }

        public void setSize(int Size) {
            this.Size.set(Size);
        }

        public String getAddress() {
            return Address.get();
        }

        public void setAddress(String Address) {
            this.Address.set(Address);
        }

    }

    /**
     * Header and info text pair held in observable properties.
     */
    public class HsmModel {

        private SimpleStringProperty header;
        private SimpleStringProperty info;

        public HsmModel(String header, String info) {
            this.header = new SimpleStringProperty(header);
            this.info = new SimpleStringProperty(info);
        }

        public String getHeader() {
            return header.get();
        }

        public void setHeader(String header) {
            this.header.set(header);
        }

        public String getInfo() {
            return info.get();
        }

        public void setInfo(String info) {
            this.info.set(info);
        }

    }

    // selection model that never selects anything
    private class TableNoSelection<S> extends TableView.TableViewSelectionModel<S> {

        /**
         * With this model installed on a table, every selection request does nothing, so rows can
         * be shown without ever becoming selected.
         */
        public TableNoSelection(TableView<S> tableView) {
            super(tableView);
        }

        /**
         * Always returns an empty list, so code reading the selection never sees a selected cell.
         */
        @Override
        public ObservableList<TablePosition> getSelectedCells() {

            return (FXCollections.<TablePosition>emptyObservableList());

        }

        /**
         * Reports every cell as not selected.
         */
        @Override
        public boolean isSelected(int row, TableColumn<S, ?> column) {
            return false;
        }

        @Override
        public void select(int row, TableColumn<S, ?> column) {
        }

        @Override
        public void clearAndSelect(int row, TableColumn<S, ?> column) {
        }

        @Override
        public void clearSelection(int row, TableColumn<S, ?> column) {
        }

        /**
         * Keyboard moves between cells are ignored as well.
         */
        @Override
        public void selectLeftCell() {
        }

        @Override
        public void selectRightCell() {
        }

        @Override
        public void selectAboveCell() {
        }

        @Override
        public void selectBelowCell() {
        }
    }

}
