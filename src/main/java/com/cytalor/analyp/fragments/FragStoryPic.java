/*
 * One page of the story pager that shows a picture. The base class supplies frag_pager_story as
 * the layout and calls initView, which binds the views and reads the "url" argument.
 * onActivityCreated hides the video view and shows the image view. For an http or https address it
 * loads the image with Glide, hiding the progress bar on success or failure and showing a message
 * on failure. It then wires the two tap areas to the hosting ActivityViewStory's next and previous
 * page calls.
 */
package com.cytalor.analyp.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.cytalor.analyp.ActivityViewStory;
import com.cytalor.analyp.R;
import com.cytalor.analyp.listeners.BaseLazyLoadFragment;

public class FragStoryPic extends BaseLazyLoadFragment {

    private ImageView imageFrag;
    private VideoView videoView;
    private View viewNext, viewPrev;
    private ProgressBar progressBar;
    /**
     * Address of the picture, taken from the "url" argument.
     */
    private String url;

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
        // Without arguments the fields keep their defaults and no address is set.
        if (null != bundle){
            url = bundle.getString("url");
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // The fields assigned in initView are used here, so initView must already have run.
        super.onActivityCreated(savedInstanceState);

        videoView.setVisibility(View.GONE);
        imageFrag.setVisibility(View.VISIBLE);

        // Only http and https addresses are loaded; for any other text the image view is left
        // empty and the progress bar keeps its state.
        if(url.startsWith("https://") || url.startsWith("http://")) {
            // img_pp is drawn into the image view when loading fails.
            Glide.with(requireActivity()).load(url).error(R.drawable.img_pp).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(requireContext(), requireContext().getString(R.string.storie_nothing), Toast.LENGTH_SHORT).show();
                    // Returning false lets Glide continue and put the error drawable into the
                    // view; true would mean the listener handled the target itself.
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    progressBar.setVisibility(View.GONE);
                    // False here lets Glide set the loaded picture into imageFrag as usual.
                    return false;
                }
            }).into(imageFrag);
        }


        // Both tap areas cast the host to ActivityViewStory, which must be the activity showing
        // this pager.
        viewNext.setOnClickListener(v -> ((ActivityViewStory) requireActivity()).viewPagerNext());
        viewPrev.setOnClickListener(v -> ((ActivityViewStory) requireActivity()).viewPagerPrev());
    }

    @Override
    protected void initData() {

    }

}
