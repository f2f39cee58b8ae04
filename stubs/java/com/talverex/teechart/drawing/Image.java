/* Stand-in for TeeChart (com.talverex.teechart, not served): a picture, held as an Android Bitmap. */
package com.talverex.teechart.drawing;

import android.graphics.Bitmap;

public class Image {
    public Bitmap bitmap;
}
