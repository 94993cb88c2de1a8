package com.st.Recovery;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * A step of the factory reset and its result, as a row of the factory reset table.
 */
public class Operation {

    /** Result of a step: PENDING until it has run */
    public enum ResultStatus {
        PENDING, PASSED, FAILED, ERROR, ABORTED
    }

    private final StringProperty title;
    private final ObjectProperty<ResultStatus> result = new SimpleObjectProperty<>(ResultStatus.PENDING);

    public Operation(String title) {
        this.title = new SimpleStringProperty(title);
    }

    public StringProperty titleProperty() {
        return title;
    }

    public ObjectProperty<ResultStatus> resultProperty() {
        return result;
    }

    public void setResult(ResultStatus status) {
        result.set(status);
    }
}
