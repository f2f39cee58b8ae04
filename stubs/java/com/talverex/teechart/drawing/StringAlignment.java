/* Stand-in for TeeChart (com.talverex.teechart, not served): where text sits against its x position: starting there
 * (NEAR), centred on it, or ending there (FAR). */
package com.talverex.teechart.drawing;

public enum StringAlignment {
    NEAR, CENTER, FAR
}
