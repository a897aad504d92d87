/*
 * Plays a camera feed either as a JPEG snapshot stream or through libVLC. Each time the activity
 * resumes it picks the mode from the "isJpeg" extra and the address from the "path" extra. In JPEG
 * mode a PublishSubject drives a loop: each OkHttp response decoded into a Bitmap is emitted,
 * shown on the main thread, and triggers the next request until isStreamActive turns false. A 401,
 * an empty body or an undecodable image sets recoverWithOtherStreamMethod, so the error path falls
 * back to VLC on the same URL. The static isStreamActive flag is shared by every instance, and the
 * callbacks read it to choose between retrying and stopping.
 */
package com.belsaria.camera.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.belsaria.camera.events.ActivityInstanceEvent;

import eu.divus.optimav3.R;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.exceptions.UndeliverableException;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/**
 * The activity registers itself as the SurfaceHolder callback of the VLC surface, but the three
 * surface callbacks only log; playback is set up in startVlcStream instead.
 */
public class StreamActivity extends Activity implements SurfaceHolder.Callback {

    // Log
    private final String TAG = "StreamActivity";

    // Layouts
    private RelativeLayout mParentLayout = null;
    /**
     * Doubles as a first-frame marker: while it is visible, the next JPEG frame posts a ready
     * event before the spinner is hidden.
     */
    private ProgressBar mProgress = null;
    private SurfaceView mVideo = null;
    private ImageView mImageView = null;

    // Video
    private LibVLC mLibVLC = null;
    /**
     * Created once in loadValues and reused for every VLC start, so it is released in onDestroy
     * rather than in closeStream.
     */
    private MediaPlayer mMediaPlayer = null;

    // OkHttp
    private OkHttpClient mClient = null;
    /**
     * mClient and mRequest are built in onSubscribe and set to null on completion; downloadImage
     * sends nothing while either is null, which is how the request loop ends.
     */
    private Request mRequest = null;

    // RxJava
    private PublishSubject<Bitmap> mBitmapPublishSubject = null;

    // Behavior
    public static boolean isStreamActive = false;
    /**
     * Set by recoverUsingVlcStream and cleared on every onResume; the observer's onError reads it
     * to switch to VLC once the JPEG loop has stopped.
     */
    private boolean recoverWithOtherStreamMethod = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stream);
        Log.d(TAG, "[onCreate] StreamActivity created");
        loadValues();
    }

    /**
     * Runs from onCreate, so the views and the VLC player exist before onResume uses them without
     * null checks.
     */
    private void loadValues() {

        // Getting the views
        mParentLayout = findViewById(R.id.parent_layout);
        mProgress = findViewById(R.id.loading_in_progress);
        mVideo = findViewById(R.id.vlc_surface);
        mImageView = findViewById(R.id.jpeg_stream);

        // Linking the surface to a callback
        mVideo.getHolder().addCallback(this);

        // Back button for the activity
        ActionBar actionBar = getActionBar();
        // getActionBar returns null when the window has no action bar, so the up button is enabled
        // only when one exists.
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        // Hide the action bar if the device is placed in landscape mode
        showHideActionBar(!(getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE));

        // VLC options
        ArrayList<String> options = new ArrayList<String>();
        // "-vvv" turns on libVLC's most verbose logging.
        options.add("-vvv");

        // Creating the VLC object with the options
        mLibVLC = new LibVLC(getBaseContext(), options);
        mMediaPlayer = new MediaPlayer(mLibVLC);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "[surfaceCreated] SurfaceView created");
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d(TAG, "[surfaceChanged] SurfaceView changed");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "[surfaceDestroyed] SurfaceView destroyed");
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // android.R.id.home is the up arrow enabled in loadValues.
        if (item.getItemId() == android.R.id.home) {
            // Back button pressed, closing the current activity
            Log.d(TAG, "[onMenuItemSelected] Back button pressed, closing the current activity");
            finishActivity();
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Hide the action bar if the device is placed in landscape mode
        boolean isInLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        Log.d(TAG, "[onConfigurationChanged] Device orientation changed, is in landscape? " + isInLandscape);
        // Applies the same rule as loadValues on rotation: ORIENTATION_LANDSCAPE gives show ==
        // false and hides the bar, and any other orientation shows it.
        showHideActionBar(!isInLandscape);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reset on each resume so that a fallback requested in an earlier session does not carry
        // over.
        recoverWithOtherStreamMethod = false;

        final Intent intent = getIntent();
        // The same intent is read on every resume, so returning from the background restarts the
        // stream with the original URL and mode.
        final String url = intent.getStringExtra("path");
        final boolean isJpeg = intent.getBooleanExtra("isJpeg", false);

        // Default spinner color; it stays red when fromString returns null, because null matches
        // none of the comparisons below.
        int color = Color.RED; //Supervisor and unknown flavours

        // The package name selects the flavour, compared ignoring case; a package that is not in
        // the enum gives null.
        Flavours currentFlavour = Flavours.fromString(getPackageName());

        if (currentFlavour == Flavours.DELEGO || currentFlavour == Flavours.DELEGO_TOUCH ||
                currentFlavour == Flavours.RDZ)
            color = Color.WHITE;
        else if (currentFlavour == Flavours.HORIZONE || currentFlavour == Flavours.OPTIMA)
            color = Color.parseColor("#089494"); //HEX color

        // SRC_IN keeps the spinner's shape and replaces its pixels with the chosen color.
        mProgress.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);

        // A null or empty URL skips both modes, leaves isStreamActive unchanged and posts a false
        // event instead.
        if (url != null && !url.isEmpty()) {

            if (isJpeg) {
                // Make the VLC surface invisible, the image will only be shown as an ImageView
                mVideo.setVisibility(View.GONE);
                // Both media views start hidden, so only the spinner shows until the first frame
                // reaches onNext.
                mImageView.setVisibility(View.GONE);
                mProgress.setVisibility(View.VISIBLE);

                // Black background
                mParentLayout.setBackgroundColor(Color.BLACK);

                // Cleaning the client and the request
                mClient = null;
                // Cleared so that downloadImage cannot fire with a client or request left from a
                // previous resume before onSubscribe builds new ones.
                mRequest = null;

                // Captured because inside the anonymous Observer "this" would refer to the
                // observer.
                final StreamActivity activity = this;
                Observer<Bitmap> observer = new Observer<Bitmap>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        Log.d(TAG, "[onResume][onSubscribe] Observable subscribed");

                        OkHttpClient.Builder builder = new OkHttpClient.Builder();

                        // Connect and write give up after 10 seconds and a stalled read after 30;
                        // a timeout arrives as onFailure, which retries while the stream is
                        // active.
                        builder.connectTimeout(10, TimeUnit.SECONDS);
                        builder.writeTimeout(10, TimeUnit.SECONDS);
                        builder.readTimeout(30, TimeUnit.SECONDS);

                        mClient = builder.build();

                        mRequest = new Request.Builder()
                                .url(url)
                                .build();

                        // Starts the first request; each later request is chained from the result
                        // of the previous one.
                        downloadImage(mBitmapPublishSubject);
                    }

                    @Override
                    public void onNext(Bitmap image) {
                        // isStreamActive is read on every frame, so clearing it through a back
                        // press, onDestroy or the fallback stops the loop after the current frame.
                        if (isStreamActive) {
                            Log.d(TAG, "[onResume][onNext] Performing next HTTP request");

                            // Only the first frame finds the spinner visible, so the ready event
                            // is posted once per JPEG session.
                            if (mProgress.getVisibility() == View.VISIBLE)
                                EventBus.getDefault().post(new ActivityInstanceEvent(activity, true));

                            // runOnUiThread runs the block at once when already on the main
                            // thread, which observeOn arranges here.
                            activity.runOnUiThread(() -> {
                                mProgress.setVisibility(View.GONE);
                                mImageView.setImageBitmap(image);
                                mImageView.setVisibility(View.VISIBLE);
                            });

                            // The next frame is requested only after this one is shown, so the
                            // frame rate follows the round-trip time of each request.
                            downloadImage(mBitmapPublishSubject);
                        } else {
                            Log.d(TAG, "[onResume][onNext] Stopping JPEG stream");
                            // Completing the subject reaches the observer's onComplete, which sets
                            // the client, the request and the subject to null.
                            mBitmapPublishSubject.onComplete();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "[onResume][onError] Error occured, cause: " + e.getCause());

                        // downloadImage pushes an error only when isStreamActive is false at that
                        // moment, so this usually takes the stopping branch.
                        if (isStreamActive) {
                            // I keep retrying to download the image
                            downloadImage(mBitmapPublishSubject);
                        } else {
                            Log.d(TAG, "[onResume][onError] Stopping JPEG stream");
                            mBitmapPublishSubject.onComplete();

                            if (recoverWithOtherStreamMethod) {
                                Log.d(TAG, "[onResume][onError] Recovering by using VLC");
                                // Example: a 401 sets isStreamActive to false and the flag to
                                // true, then emits onError, and this line replays the same URL
                                // through VLC, which sets isStreamActive back to true.
                                startVlcStream(url);
                            }
                        }
                    }

                    @Override
                    public void onComplete() {
                        Log.d(TAG, "[onResume][onComplete] Observable disposed");
                        // With mClient and mRequest null, any later downloadImage call does
                        // nothing; with the subject null, closeStream takes its else branch.
                        mClient = null;
                        mRequest = null;
                        mBitmapPublishSubject = null;
                    }
                };

                // The handler is global to RxJava and stays in place until onDestroy resets it; an
                // UndeliverableException, an error left with no subscriber to receive it, is
                // reported as a false event.
                RxJavaPlugins.setErrorHandler(error -> {
                    if (error instanceof UndeliverableException) {
                        Log.e(TAG, "[errorHandler][accept] Observable already disposed");
                        // Unlike inside the Observer, "this" in a lambda is the activity itself.
                        EventBus.getDefault().post(new ActivityInstanceEvent(this, false));
                    }
                });

                mBitmapPublishSubject = PublishSubject.create();
                // subscribeOn moves the subscription onto the io scheduler, while observeOn
                // delivers onNext, onError and onComplete on the main thread, where the views may
                // be touched.
                mBitmapPublishSubject
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnDispose(() -> {
                            // On disposal both stream modes are torn down and the activity closes.
                            Log.d(TAG, "[onResume][onDispose] Observable disposed");
                            closeStream();
                            finish();
                        }).subscribe(observer);
            } else
                startVlcStream(url);

            // Set after either branch; for VLC it is already true from startVlcStream.
            isStreamActive = true;
        } else {
            Log.e(TAG, "[onResume] Cannot perform stream, the provided URL is invalid");
            // Tells the listener that the stream could not start; the activity itself stays open.
            EventBus.getDefault().post(new ActivityInstanceEvent(this, false));
        }
    }

    private void startVlcStream(String url) {
        // Needed when VLC is the fallback, because recoverUsingVlcStream has just cleared the
        // flag.
        if (!isStreamActive)
            isStreamActive = true;

        mImageView.setVisibility(View.GONE);
        mVideo.setVisibility(View.VISIBLE);

        // Get the current resolution of the screen
        DisplayMetrics metrics = new DisplayMetrics();
        // Reads the full display size in pixels, so the video window matches the orientation at
        // the moment of the call.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Setting the size of the viewer
        final int height = metrics.heightPixels;
        final int width = metrics.widthPixels;
        IVLCVout vlcOutput = mMediaPlayer.getVLCVout();
        vlcOutput.setVideoView(mVideo);
        vlcOutput.setWindowSize(width, height);
        // The output is attached only after its surface and window size are configured.
        vlcOutput.attachViews();

        // Setup the stream
        Media mediaStream = new Media(mLibVLC, Uri.parse(url));
        mMediaPlayer.setMedia(mediaStream);

        // Release the stream to aid garbage collector
        mediaStream.release();
        mediaStream.setHWDecoderEnabled(true, true);

        // Start the stream and consume it
        mMediaPlayer.play();

        mMediaPlayer.setEventListener(event -> {
            // Buffering is reported as a percentage, so the spinner goes away once VLC reports
            // exactly 100.
            if (event.getBuffering() == 100f)
                mProgress.setVisibility(View.GONE);
        });

        // Notify that the stream is ready
        EventBus.getDefault().post(new ActivityInstanceEvent(this, true));
    }

    /**
     * Sends one asynchronous GET for mRequest. The result either feeds the subject or calls this
     * method again, so retries recurse through OkHttp callbacks rather than a loop. Nothing is
     * sent while mClient or mRequest is null, for example after the subject has completed.
     */
    private void downloadImage(final PublishSubject<Bitmap> emitter) {
        if (mClient != null && mRequest != null) {
            mClient.newCall(mRequest).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "[onResume][onFailure] Request failed, reason: " + e.getCause());
                    // An error ends the subject, so a failed request is retried while the stream is active
                    if (isStreamActive)
                        downloadImage(emitter);
                    else
                        emitter.onError(e);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // Three outcomes: a 2xx response is decoded and emitted, a 401 falls back to
                    // VLC, and any other code is retried while the stream is active.
                    int status = response.code();

                    if (response.isSuccessful()) {
                        Log.d(TAG, "[onResume][onResponse] Request succeeded with code: " + response.code());
                        Bitmap bitmap = null;

                        ResponseBody body = response.body();

                        if (body != null) {
                            try {
                                // decodeStream returns null when the bytes cannot be decoded as an
                                // image, for example an HTML page sent with a 200 status.
                                bitmap = BitmapFactory.decodeStream(body.byteStream());
                                // A null bitmap makes the subject throw a NullPointerException
                                emitter.onNext(bitmap);
                            } catch (NullPointerException e) {
                                Log.e(TAG, "[onResume][onResponse] Unable to convert the response to an image, skipping");
                                // The flags change before onError is emitted, so the observer's
                                // onError sees isStreamActive false and the fallback requested.
                                recoverUsingVlcStream();
                                String errorMessage = "Unable to convert the response to an image, skipping";
                                emitter.onError(new Throwable(errorMessage));
                            }
                        } else {
                            Log.e(TAG, "[onResume][onResponse] No body in the response, skipping");
                            recoverUsingVlcStream();
                            String errorMessage = "No body in the response, skipping";
                            emitter.onError(new Throwable(errorMessage));
                        }
                    } else if (status == 401) {
                        // A 401 is not retried and triggers the VLC fallback, unlike other failing
                        // codes such as 404 or 500.
                        Log.e(TAG, "[onResume][onResponse] Request failed with code: " + status + ". We are not authorized");
                        recoverUsingVlcStream();
                        String errorMessage = "[onResume][onResponse] Request failed with code: " + status +
                                ". We are not authorized";
                        emitter.onError(new Throwable(errorMessage));
                    } else {
                        Log.e(TAG, "[onResume][onResponse] Request failed with code: " + response.code());
                        String errorMessage = "Request failed with code: " + response.code();
                        // Example: a 503 while active sends the same request again at once, with
                        // no delay, until a different answer arrives or the flag is cleared.
                        if (isStreamActive)
                            downloadImage(emitter);
                        else
                            emitter.onError(new Throwable(errorMessage));
                    }
                    // Reached on every branch after the body has been read or skipped, releasing
                    // the response before the chained request proceeds.
                    response.close();
                }
            });
        }
    }

    /**
     * Only marks state; the switch itself happens in the observer's onError, and every shown
     * caller emits an error right after calling this.
     */
    private void recoverUsingVlcStream() {
        isStreamActive = false;
        recoverWithOtherStreamMethod = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops playback whenever the activity leaves the screen; onResume starts it again from
        // the intent.
        closeStream();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Cleared after super finishes the activity, so a running JPEG loop completes on its next
        // frame.
        isStreamActive = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "[onDestroy] StreamActivity destroyed");

        if (mLibVLC != null)
            mLibVLC.release();

        if (mMediaPlayer != null)
            mMediaPlayer.release();

        // Restores RxJava's default global error handling, replacing the handler set in onResume.
        RxJavaPlugins.setErrorHandler(null);
        // The flag is static, so it is cleared here to keep a later instance from starting with an
        // active state.
        isStreamActive = false;
    }

    public void closeStream() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.detachViews();
        }

        // A live subject is completed, which in turn clears the client, the request and the
        // subject in onComplete; with no subject, the client and request are cleared directly.
        if (mBitmapPublishSubject != null) {
            mBitmapPublishSubject.onComplete();
        } else {
            mClient = null;
            mRequest = null;
        }
    }

    public void finishActivity() {
        finish();
    }

    private void showHideActionBar(boolean show) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (show)
                actionBar.show();
            else
                actionBar.hide();
        } else
            Log.e(TAG, "[showHideActionBar] Action bar is null, cannot be modified");
    }

    /**
     * Maps package names to build flavours; the order of the constants does not matter because
     * fromString compares names.
     */
    private enum Flavours {
        SUPERVISOR("com.belsaria.supervisor"),
        HORIZONE("com.eelectron.supervisor"),
        RDZ("com.rdz.supervisor"),
        OPTIMA("eu.divus.optimav3"),
        DELEGO("com.ekinex.delego2"),
        DELEGO_TOUCH("com.ekinex.delego2.touch");

        private final String mFlavourName;

        Flavours(String flavourName) {
            this.mFlavourName = flavourName;
        }

        /**
         * Searches every constant in turn ignoring case, so an upper-case package string still
         * matches; it returns null when nothing matches, and callers must handle that.
         */
        public static Flavours fromString(String flavourName) {
            for (Flavours flavour : Flavours.values()) {
                if (flavour.mFlavourName.equalsIgnoreCase(flavourName))
                    return flavour;
            }
            return null;
        }
    }
}
