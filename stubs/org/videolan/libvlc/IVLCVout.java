/*
 * Stand-in for LibVLC's video output: the view and size it is given are kept by the MediaPlayer stand-in.
 */
package org.videolan.libvlc;

import android.view.SurfaceView;

public interface IVLCVout {

    void setVideoView(SurfaceView videoView);

    void setWindowSize(int width, int height);

    void attachViews();
}
