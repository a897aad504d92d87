/*
 * Stand-in for LibVLC (org.videolan.libvlc), a video renderer whose native libraries load on Android only.
 * It plays nothing and keeps what it was given.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;

public class LibVLC {

    private final Context context;
    private final ArrayList<String> options;
    private boolean released = false;

    public LibVLC(Context context, ArrayList<String> options) {
        this.context = context;
        this.options = new ArrayList<>(options);
    }

    public void release() {
        released = true;
    }
}
