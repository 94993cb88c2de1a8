/*
 * Builds an offline editor for the option bytes of the device chosen in the Fast ROM order, and
 * turns the edited values into text for that order. The constructor parses the device ID, gets the
 * factory option bytes from OptionBytesAdapter, and lays out one titled grid per category that has
 * bits, with one editor per bit. Each editor writes its changes straight into the Bit objects of
 * periph and notifies the controller. The three output methods walk the same periph, so they
 * report every edit made before they are called.
 */
package com.st.ob;

import com.st.controllers.FastRomController;
import com.st.controllers.MainWindowController;
import com.st.controllers.Translation.LanguageUtility;

import java.util.ArrayList;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Option bytes of the device chosen in the Fast ROM order, edited offline (factory values of the
 * device ID as start), and turned into the script lines and the option list of the order.
 */
public class FastRomOptionBytes extends VBox {

    private final FastRomController fastRomController;
    /**
     * Stays null when the option bytes could not be loaded; the constructor then shows only a
     * message, and every output method checks for null.
     */
    private Peripheral periph = null;

    public FastRomOptionBytes(FastRomController fastRomController, MainWindowController mainController) {
        this.fastRomController = fastRomController;
        try {
            // The ID text is expected with a two-character prefix: "0x450" becomes "450", parsed
            // as hex to 0x450. A short, null or non-hex ID throws and is caught below. Values
            // above 0x7FFF wrap to a negative short.
            periph = OptionBytesAdapter.fastRomInitOptionBytes((short) Integer.parseInt(fastRomController.getDeviceId().substring(2), 16));
        } catch (Exception e) {
            periph = null;
        }
        if (periph == null) {
            getChildren().add(new Label(LanguageUtility.getTranslatedMessage("Unable to display Option Bytes")));
            return;
        }
        VBox panes = new VBox();
        for (Bank bank : periph.getBanks()) {
            for (Category category : bank.getCategories()) {
                // A category whose bits were all filtered out gets no pane, but
                // loadOptionBytesOrder still counts it.
                if (category.getBits().isEmpty()) {
                    continue;
                }
                GridPane grid = new GridPane();
                grid.setHgap(10);
                grid.setVgap(5);
                for (Bit bit : category.getBits()) {
                    // The tooltip is the description followed by one "HEX : meaning" line per
                    // listed value, e.g. "1F : ...".
                    StringBuilder tip = new StringBuilder(bit.getDescription());
                    for (BitValue value : bit.getValues()) {
                        tip.append("\n").append(Integer.toHexString(value.getValue()).toUpperCase()).append(" : ").append(value.getDescription());
                    }
                    Label name = new Label(bit.getName());
                    name.setTooltip(new Tooltip(tip.toString()));
                    // The current row count is the next free row index, so each bit goes below the
                    // previous one.
                    grid.addRow(grid.getRowCount(), name, createControl(bit));
                }
                TitledPane pane = new TitledPane(category.getName(), grid);
                panes.getChildren().add(pane);
            }
        }
        ScrollPane scroll = new ScrollPane(panes);
        scroll.setFitToWidth(true);
        getChildren().add(scroll);
    }

    /** The editor of a bit, as in the option bytes panel; each change is kept in the bit */
    private Node createControl(Bit bit) {
        switch (bit.getDisplay()) {
            case CHECKBOX:
                CheckBox check = new CheckBox();
                check.setSelected(bit.getBitValue() != 0);
                // The listener is added after the initial state is set, so building the control
                // does not mark the window as opened.
                check.selectedProperty().addListener((o, oldValue, newValue) -> setValue(bit, newValue ? 1 : 0));
                return check;
            case COMBOBOX:
                ComboBox<String> combo = new ComboBox<>();
                for (BitValue value : bit.getValues()) {
                    combo.getItems().add(Integer.toHexString(value.getValue()).toUpperCase());
                }
                // The value is formatted exactly like the items (upper-case hex, no prefix), so
                // the strings can match. This selection also happens before the listener is
                // attached.
                combo.getSelectionModel().select(Integer.toHexString(bit.getBitValue()).toUpperCase());
                // parseUnsignedInt lets "FFFFFFFF" fit in an int (as -1) instead of throwing.
                combo.valueProperty().addListener((o, oldValue, newValue) -> setValue(bit, Integer.parseUnsignedInt(newValue, 16)));
                return combo;
            default:
                // Covers both TEXTFIELD and TEXTFIELDS. The address label stays empty for plain
                // text fields.
                TextField text = new TextField("0x" + Integer.toHexString(bit.getBitValue()));
                text.setMaxWidth(100);
                Label address = new Label(addressText(bit));
                text.textProperty().addListener((o, oldValue, newValue) -> {
                    try {
                        // Long.decode accepts "0x", "#", decimal or a minus sign; intValue keeps
                        // the low 32 bits. Text that does not parse, including an empty field,
                        // leaves the bit and the address label unchanged.
                        setValue(bit, Long.decode(newValue).intValue());
                    } catch (NumberFormatException e) {
                        return;
                    }
                    address.setText(addressText(bit));
                });
                return new HBox(10, text, address);
        }
    }

    /** "Address 0x..." of an address bit (value * multiplier + offset), empty for other bits */
    private String addressText(Bit bit) {
        if (bit.getDisplay() != Bit.DisplayNode.TEXTFIELDS) {
            return "";
        }
        // Plain int arithmetic that wraps on overflow. For example, value 4, multiplier 0x800 and
        // offset 0x08000000 give "Address 0x8002000".
        return LanguageUtility.getTranslatedMessage("Address") + " 0x" + Integer.toHexString(bit.getBitValue() * bit.getEquation().getMultiplier() + bit.getEquation().getOffset());
    }

    private void setValue(Bit bit, int value) {
        bit.setBitValue(value);
        // Every edit, from any control, reports to the controller that the option window was used.
        fastRomController.setFastRomOptWindOpened(true);
    }

    /**
     * @return one row {bit name, order} per bit: the bits of one category are written by one "-ob" line
     */
    public String[][] loadOptionBytesOrder() {
        ArrayList<String[]> orders = new ArrayList<>();
        if (periph != null) {
            // The order number counts categories across all banks, empty ones included. Categories
            // {A,B} then {C} give rows {A,0},{B,0},{C,1}.
            int order = 0;
            for (Bank bank : periph.getBanks()) {
                for (Category category : bank.getCategories()) {
                    for (Bit bit : category.getBits()) {
                        orders.add(new String[]{bit.getName(), Integer.toString(order)});
                    }
                    order++;
                }
            }
        }
        if (orders.isEmpty()) {
            // A placeholder row, so the caller always gets at least one row.
            orders.add(new String[]{"", "0"});
        }
        return orders.toArray(new String[0][]);
    }

    /**
     * @return the values of all the bits: "NAME=0xVALUE NAME=0xVALUE ..."
     */
    public String getObCommand() {
        StringBuilder cmd = new StringBuilder();
        if (periph != null) {
            for (Bit bit : OptionBytesAdapter.getBits(periph)) {
                // Upper-case hex without leading zeros; a negative value prints as eight digits.
                // The trailing space is trimmed below, and the result is "" without option bytes.
                cmd.append(bit.getName()).append("=0x").append(Integer.toHexString(bit.getBitValue()).toUpperCase()).append(' ');
            }
        }
        return cmd.toString().trim();
    }

    /**
     * @return the option list text: one line per bit, grouped by category (empty without option bytes)
     */
    public String loadOptionBytesInfo() {
        StringBuilder info = new StringBuilder();
        if (periph != null) {
            for (Bank bank : periph.getBanks()) {
                for (Category category : bank.getCategories()) {
                    if (category.getBits().isEmpty()) {
                        continue;
                    }
                    info.append(category.getName()).append(":\n");
                    for (Bit bit : category.getBits()) {
                        info.append("    ").append(bit.getName()).append(" = 0x").append(Integer.toHexString(bit.getBitValue()).toUpperCase());
                        for (BitValue value : bit.getValues()) {
                            // Appends the meaning of each listed value equal to the current one.
                            // An unlisted value gets no parentheses.
                            if (value.getValue() == bit.getBitValue()) {
                                info.append(" (").append(value.getDescription()).append(')');
                            }
                        }
                        info.append('\n');
                    }
                }
            }
        }
        return info.toString();
    }
}
