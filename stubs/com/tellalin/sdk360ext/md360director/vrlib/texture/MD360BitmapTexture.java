// Stand-in for the 360-video renderer's bitmap texture: only its callback, which takes a bitmap.
package com.tellalin.sdk360ext.md360director.vrlib.texture;

import android.graphics.Bitmap;

public class MD360BitmapTexture {

    public interface Callback {
        void texture(Bitmap bitmap);
    }
}
