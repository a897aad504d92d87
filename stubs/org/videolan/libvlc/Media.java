/*
 * Stand-in for LibVLC's Media: keeps the stream address and the decoder setting, decodes nothing.
 */
package org.videolan.libvlc;

import android.net.Uri;

public class Media {

    private final LibVLC libVLC;
    private final Uri uri;
    private boolean hwDecoderEnabled = false;
    private boolean released = false;

    public Media(LibVLC libVLC, Uri uri) {
        this.libVLC = libVLC;
        this.uri = uri;
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
        hwDecoderEnabled = enabled;
    }

    public void release() {
        released = true;
    }
}
