/*
 * Gives the full-screen ad code direct handles to each view of the layout: the containers,
 * background, video player, image holders, install-prompt web view, countdown, progress bar and
 * the mute, close, skip and info buttons. The class only stores what its constructor is given; it
 * looks nothing up and checks nothing, so a null argument stays null in its field.
 */
package io.privonor.wave;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.viewbinding.ViewBinding;

import io.privonor.wave.ui.vast.ui.VastVideoPlayer;
import io.privonor.wave.ui.vast.widget.CountDownView;

/**
 * View holder for the full-screen ad layout (mraid_view); getRoot returns the root frame.
 */
public final class MraidViewBinding implements ViewBinding {
    /**
     * Each field is final and set once in the constructor, so callers can change a view's state
     * but never swap the view itself.
     */
    public final FrameLayout rootLayout;
    public final FrameLayout mainLayout;
    public final FrameLayout adContainer;
    public final FrameLayout infoLayout;
    public final View backgroundView;
    public final VastVideoPlayer videoPlayer2;
    public final ImageView adImageHolder;
    public final ImageView videoFrame;
    public final WebView installPrompt;
    public final CountDownView countdownClose;
    public final ProgressBar progressBar;
    public final ImageButton mute;
    public final Button close;
    public final Button skipVideo;
    public final Button infoButton;

    /**
     * Arguments are stored in order, one per field; two of the same type, such as the FrameLayouts
     * or the Buttons, can be swapped at the call site without a compile error.
     */
    public MraidViewBinding(FrameLayout rootLayout, FrameLayout mainLayout, FrameLayout adContainer,
            FrameLayout infoLayout, View backgroundView, VastVideoPlayer videoPlayer2, ImageView adImageHolder,
            ImageView videoFrame, WebView installPrompt, CountDownView countdownClose, ProgressBar progressBar,
            ImageButton mute, Button close, Button skipVideo, Button infoButton) {
        this.rootLayout = rootLayout;
        this.mainLayout = mainLayout;
        this.adContainer = adContainer;
        this.infoLayout = infoLayout;
        this.backgroundView = backgroundView;
        this.videoPlayer2 = videoPlayer2;
        this.adImageHolder = adImageHolder;
        this.videoFrame = videoFrame;
        this.installPrompt = installPrompt;
        this.countdownClose = countdownClose;
        this.progressBar = progressBar;
        this.mute = mute;
        this.close = close;
        this.skipVideo = skipVideo;
        this.infoButton = infoButton;
    }

    @Override
    public View getRoot() {
        return rootLayout;
    }
}
