// Stand-in for the outside analytics library (package com.st.library.analyticscore), which no registry serves.
package com.st.library.analyticscore;

/**
 * Tools known to the analytics; the name is part of the preference keys
 */
public enum ToolID {
    STM32CUBEPRG
}
