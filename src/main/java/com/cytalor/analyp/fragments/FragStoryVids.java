package com.cytalor.analyp.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.VideoView;

import androidx.annotation.Nullable;

import com.cytalor.analyp.ActivityViewStory;
import com.cytalor.analyp.R;
import com.cytalor.analyp.listeners.BaseLazyLoadFragment;

/**
 * One page of the story pager that plays a video. initView binds the views and reads the "url" and
 * "first_video" arguments. onActivityCreated hides the image and progress bar, shows the video
 * view, and starts playback at once only when first_video is true. setUserVisibleHint starts
 * playback from the address whenever the page becomes visible and stops it when hidden. In both
 * places finishing a video or tapping the next area moves the host pager forward.
 */
public class FragStoryVids extends BaseLazyLoadFragment {

    private ImageView imageFrag;
    private VideoView videoView;
    private View viewNext, viewPrev;
    private ProgressBar progressBar;
    private String url;
    /**
     * Set from "first_video": true when this page must start playing as soon as its view is ready
     * instead of waiting for a visibility change.
     */
    private boolean firstIsVideo;

    @Override
    protected int providelayoutId() {
        return R.layout.frag_pager_story;
    }

    @Override
    protected boolean setIsRealTimeRefresh() {
        return false;
    }

    @Override
    protected void initView(View rootView) {
        imageFrag = rootView.findViewById(R.id.sListImage);
        viewNext = rootView.findViewById(R.id.sListViewNext);
        viewPrev = rootView.findViewById(R.id.sListViewPrev);
        videoView = rootView.findViewById(R.id.sListVideoView);
        progressBar = rootView.findViewById(R.id.sListProgress);

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            url = bundle.getString("url");
            firstIsVideo = bundle.getBoolean("first_video");
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        imageFrag.setVisibility(View.GONE);
        // Pictures are not loaded on this page, so the image view and its spinner are hidden for
        // good.
        progressBar.setVisibility(View.GONE);

        videoView.setVisibility(View.VISIBLE);

        if (firstIsVideo) {
            videoView.setVideoPath(url);
            // When the video ends, the pager moves on without a tap.
            videoView.setOnCompletionListener(mp -> ((ActivityViewStory) requireActivity()).viewPagerNext());
            videoView.start();
        } else {
            // For a page that is not first, playback is left to setUserVisibleHint; anything
            // already playing is stopped.
            if (videoView != null && videoView.isPlaying()) {
                videoView.stopPlayback();
            }
        }

        viewNext.setOnClickListener(v -> ((ActivityViewStory) requireActivity()).viewPagerNext());
        viewPrev.setOnClickListener(v -> ((ActivityViewStory) requireActivity()).viewPagerPrev());

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (videoView != null) {
                // The path is set each time the page becomes visible, so the video starts again
                // from the beginning rather than resuming.
                videoView.setVideoPath(url);
                videoView.setOnCompletionListener(mp -> ((ActivityViewStory) requireActivity()).viewPagerNext());
                videoView.start();

            }
        } else {
            // Stopping only when playing avoids releasing a player that was never started.
            if (videoView != null && videoView.isPlaying()) {
                videoView.stopPlayback();
            }
        }
    }

    @Override
    protected void initData() {

    }

}
