package com.st.models;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.scene.Node;

/**
 * Holds the controls that act on the CPU (those of the fault analyzer panel) so that the
 * connection panel can disable them while no target is connected and enable them again after
 * a connection.
 */
public class CpuManagerComponent {
    private static CpuManagerComponent instance = null;

    private List<Node> components = new ArrayList<>();

    private CpuManagerComponent() {
    }

    public static synchronized CpuManagerComponent getInstance() {
        if (instance == null) {
            instance = new CpuManagerComponent();
        }
        return instance;
    }

    /**
     * Sets the CPU controls of the panel just built; they replace those of a previous build.
     * @param nodes the controls to enable or disable together
     */
    public void setComponents(Node... nodes) {
        components = new ArrayList<>(Arrays.asList(nodes));
    }

    /**
     * Disables or enables every CPU control.
     * @param disable true to disable
     */
    public void disableCPUComponents(boolean disable) {
        for (Node node : components) {
            node.setDisable(disable);
        }
    }
}
