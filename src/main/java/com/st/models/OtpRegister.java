package com.st.models;

/**
 * Row of the OTP table: a word (name, word, value, status, lock, decoded status) or one of its fields
 * (empty name and status).
 */
public class OtpRegister {

    /** Access of a word, from the native bit access code (0..3) */
    public enum ACCESS_TYPE {
        RW_ACCESS, W_ONLY_ACCESS, R_ONLY_ACCESS, RW_ONCE_ACCESS
    }

    private final String otpName;
    private final String otpWord;
    private String otpValue;
    private final String otpStatus;
    private String otpLock;
    private final String otpDecode;
    private final ACCESS_TYPE otpAccessType;

    public OtpRegister(String otpName, String otpWord, String otpValue, String otpStatus, String otpLock, String otpDecode, int access) {
        this.otpName = otpName;
        this.otpWord = otpWord;
        this.otpValue = otpValue;
        this.otpStatus = otpStatus;
        this.otpLock = otpLock;
        this.otpDecode = otpDecode;
        this.otpAccessType = (access >= 0 && access < ACCESS_TYPE.values().length) ? ACCESS_TYPE.values()[access] : ACCESS_TYPE.RW_ACCESS;
    }

    public String getOtpName() {
        return otpName;
    }

    public String getOtpWord() {
        return otpWord;
    }

    public String getOtpValue() {
        return otpValue;
    }

    public void setOtpValue(String otpValue) {
        this.otpValue = otpValue;
    }

    public String getOtpStatus() {
        return otpStatus;
    }

    public String getOtpLock() {
        return otpLock;
    }

    public void setOtpLock(String otpLock) {
        this.otpLock = otpLock;
    }

    public String getOtpDecode() {
        return otpDecode;
    }

    public ACCESS_TYPE getOtpAccessType() {
        return otpAccessType;
    }

    /** A field row (child of a word) has no status of its own */
    public boolean isField() {
        return otpStatus.isEmpty();
    }
}
