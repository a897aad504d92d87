/*
 * Stand-in for LibVLC's MediaPlayer: keeps the media, the output and the playing state, plays nothing.
 */
package org.videolan.libvlc;

import android.view.SurfaceView;

public class MediaPlayer {

    public static class Event {
        private final float buffering;

        public Event(float buffering) {
            this.buffering = buffering;
        }

        public float getBuffering() {
            return buffering;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    private final LibVLC libVLC;
    private Media media = null;
    private EventListener eventListener = null;
    private boolean playing = false;
    private SurfaceView videoView = null;
    private boolean viewsAttached = false;

    private final IVLCVout vlcVout = new IVLCVout() {
        @Override
        public void setVideoView(SurfaceView view) {
            videoView = view;
        }

        // Ignores the size, unlike LibVLC, which applies it to the video output.
        @Override
        public void setWindowSize(int width, int height) {
        }

        @Override
        public void attachViews() {
            viewsAttached = true;
        }
    };

    public MediaPlayer(LibVLC libVLC) {
        this.libVLC = libVLC;
    }

    public IVLCVout getVLCVout() {
        return vlcVout;
    }

    public void setMedia(Media media) {
        this.media = media;
    }

    public void setEventListener(EventListener listener) {
        this.eventListener = listener;
    }

    /**
     * Only sets a flag, unlike LibVLC, which starts playback; this stub never calls the event
     * listener.
     */
    public void play() {
        playing = true;
    }

    public void stop() {
        playing = false;
    }

    public void detachViews() {
        viewsAttached = false;
    }

    public void release() {
        playing = false;
        media = null;
    }
}
