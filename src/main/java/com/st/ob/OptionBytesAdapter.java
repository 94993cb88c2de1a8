package com.st.ob;

import com.st.api.IProgrammer.bank_C;
import com.st.api.IProgrammer.bitValue_C;
import com.st.api.IProgrammer.bit_C;
import com.st.api.IProgrammer.category_C;
import com.st.api.IProgrammer.peripheral_C;
import com.st.api.Programmer;
import com.sun.jna.Pointer;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Converts the native option bytes description into the Java model, and the model edits back into
 * the "-ob NAME=VALUE ..." command of the native library.
 */
public class OptionBytesAdapter {

    /**
     * Read the option bytes of the connected device
     * @return the option bytes, null on failure
     */
    public static Peripheral initOptionBytes() {
        try {
            return convert(Programmer.getInstance().InitOptionBytesInterface());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Factory (default) option bytes of a device, no connection needed
     * @param deviceId the device ID
     * @return the option bytes, null when the device is unknown
     */
    public static Peripheral fastRomInitOptionBytes(short deviceId) {
        try {
            return convert(Programmer.getInstance().FastRomInitOptionBytesInterface(deviceId));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Send an option bytes command ("-ob NAME=VALUE ...") to the device
     * @return 0 on success
     */
    public static int writeOptionBytes(String command) {
        return Programmer.getInstance().WriteOptionBytes(command);
    }

    /**
     * Copy the values of a fresh read into the displayed option bytes (bits matched by name)
     */
    public static void updateOptionBytes(Peripheral fresh, Peripheral shown) {
        HashMap<String, Integer> values = new HashMap<>();
        for (Bit bit : getBits(fresh)) {
            values.put(bit.getName(), bit.getBitValue());
        }
        for (Bit bit : getBits(shown)) {
            if (values.containsKey(bit.getName())) {
                bit.setBitValue(values.get(bit.getName()));
            }
        }
    }

    /**
     * Set the bit values read from a JSON export (name -> JSON text of the value)
     * @return "writeCmdStringBuilder": the "-ob ..." command of the changed bits (null if none),
     * "missingBitNamesInJson" and "surplusBitNamesInJson": the names found only on one side
     */
    public static HashMap<String, Object> updateOptionBytesFromJson(Peripheral periph, HashMap<String, String> bitNameToValue) {
        StringBuilder cmd = new StringBuilder("-ob ");
        ArrayList<String> missing = new ArrayList<>();
        ArrayList<String> surplus = new ArrayList<>(bitNameToValue.keySet());
        for (Bit bit : getBits(periph)) {
            String text = bitNameToValue.get(bit.getName());
            if (text == null) {
                missing.add(bit.getName());
                continue;
            }
            surplus.remove(bit.getName());
            int value = Long.decode(text.replace("\"", "").trim()).intValue();
            if (value != bit.getBitValue()) {
                bit.setBitValue(value);
                cmd.append(bit.getName()).append('=').append(Integer.toUnsignedString(value)).append(' ');
            }
        }
        HashMap<String, Object> result = new HashMap<>();
        result.put("writeCmdStringBuilder", cmd.length() > 4 ? cmd.toString() : null);
        result.put("missingBitNamesInJson", missing);
        result.put("surplusBitNamesInJson", surplus);
        return result;
    }

    /** All the bits of the option bytes, in display order */
    static ArrayList<Bit> getBits(Peripheral periph) {
        ArrayList<Bit> bits = new ArrayList<>();
        for (Bank bank : periph.getBanks()) {
            for (Category category : bank.getCategories()) {
                bits.addAll(category.getBits());
            }
        }
        return bits;
    }

    /**
     * Walk the native tree (NULL-terminated pointer arrays); keep the banks of access 0/2 and the bits of access 0/2/3
     */
    private static Peripheral convert(peripheral_C periphC) {
        if (periphC == null || periphC.banks == null) {
            return null;
        }
        ArrayList<Bank> banks = new ArrayList<>();
        for (Pointer bankP : periphC.banks.getPointerArray(0)) {
            bank_C bankC = new bank_C(bankP);
            if (bankC.access != 0 && bankC.access != 2) {
                continue;
            }
            ArrayList<Category> categories = new ArrayList<>();
            for (Pointer categoryP : bankC.categories.getPointerArray(0)) {
                category_C categoryC = new category_C(categoryP);
                ArrayList<Bit> bits = new ArrayList<>();
                for (Pointer bitP : categoryC.bits.getPointerArray(0)) {
                    bit_C bitC = new bit_C(bitP);
                    if (bitC.access != 0 && bitC.access != 2 && bitC.access != 3) {
                        continue;
                    }
                    ArrayList<BitValue> values = new ArrayList<>();
                    BitCoefficient equation = null;
                    if (bitC.valuesNbr != 0) {
                        for (Pointer valueP : bitC.values.getPointerArray(0)) {
                            bitValue_C valueC = new bitValue_C(valueP);
                            values.add(new BitValue(valueC.value, valueC.description));
                        }
                    } else if (bitC.equation != null) {
                        equation = new BitCoefficient(bitC.equation.multiplier, bitC.equation.offset);
                    }
                    bits.add(new Bit(bitC.name, bitC.description, bitC.bitWidth, values, equation, bitC.bitValue, bitC.bitOffset, bitC.access));
                }
                categories.add(new Category(categoryC.name, bits));
            }
            banks.add(new Bank(categories));
        }
        return new Peripheral(periphC.name, periphC.description, banks);
    }
}
