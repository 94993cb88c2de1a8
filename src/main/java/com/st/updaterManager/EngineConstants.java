package com.st.updaterManager;

/**
 * Constants of the download engine shared by the classes that access the servers.
 */
public interface EngineConstants {
}
