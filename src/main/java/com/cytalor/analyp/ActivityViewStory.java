/*
 * Shows one user's story items full screen as swipeable pages. onCreate reads the user's id, name,
 * picture URL and story id from the launching intent and fills the header. It then requests that
 * story from RequestInstance. Each item in the response becomes a ModelStories entry, and
 * initViews turns each entry into a video or picture fragment. These fragments go into the list
 * the pager adapter was built with, and the adapter is then notified. viewPagerNext and
 * viewPagerPrev step through the pages and wrap around at either end, while any request or parse
 * failure shows a toast and closes the screen.
 */
package com.cytalor.analyp;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;
import com.cytalor.analyp.adapters.AdapterSlideStory;
import com.cytalor.analyp.fragments.FragStoryPic;
import com.cytalor.analyp.fragments.FragStoryVids;
import com.cytalor.analyp.listeners.JsonException;
import com.cytalor.analyp.model.ModelStories;
import com.cytalor.analyp.reqapi.RequestInstance;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityViewStory extends AppCompatActivity {

    private RequestInstance requestInstance;
    /**
     * The same list object is given to the adapter in onCreate and only filled later by initViews,
     * before notifyDataSetChanged is called.
     */
    private List<Fragment> fragments;
    /**
     * Parsed story items in response order; page i of the pager is built from entry i, and the
     * size bounds the wrap-around in viewPagerNext and viewPagerPrev.
     */
    private ArrayList<ModelStories> modelStoriesArrList;
    private ViewPager viewPager;
    private AdapterSlideStory fragmentAdapter;
    private ProgressBar progressBar;
    /**
     * Copied from intent extras in onCreate; contentId is the story id handed to getStoriesById.
     */
    String contentUId, contentName, contentProfile, contentId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this runs ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedtray);
        System.out.println("Story View");
        fragments = new ArrayList<>();
        requestInstance = RequestInstance.getInstance(this);

        modelStoriesArrList = new ArrayList<>();
        viewPager = findViewById(R.id.trayViewPager);
        progressBar = findViewById(R.id.trayProgress);
        TextView trayUsername = findViewById(R.id.trayUsername);
        ImageView closeImage = findViewById(R.id.trayImgClose);
        CircleImageView trayProfilePic = findViewById(R.id.trayProfilePic);

        // The adapter starts with an empty fragment list, so the pager shows no pages until a
        // successful response has been parsed.
        fragmentAdapter = new AdapterSlideStory(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(fragmentAdapter);
        // All three callbacks are empty, so a page change causes no work in this activity.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        TabLayout tabLayout = findViewById(R.id.trayTabLayout);
        // With autoRefresh set to true, the tabs are rebuilt when the adapter's data changes,
        // giving one indicator per story item after notifyDataSetChanged.
        tabLayout.setupWithViewPager(viewPager, true);

        setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);


        // Extra keys must match the ones AdapterStories puts on the intent.
        if (getIntent() != null) {
            contentUId = getIntent().getStringExtra("contentUserId");
            contentName = getIntent().getStringExtra("contentFullname");
            contentProfile = getIntent().getStringExtra("contentProfile");
            contentId = getIntent().getStringExtra("contentId");

            trayUsername.setText(contentName);
            closeImage.setOnClickListener((v) -> finish());

            // Glide is only started for http or https addresses; any other value leaves the view
            // as the layout defines it.
            if (contentProfile.startsWith("https://") || contentProfile.startsWith("http://")) {
                Glide.with(this).load(contentProfile).error(R.drawable.img_pp).into(trayProfilePic);
            }

            // Pages, progress bar and error handling are all driven by the response handler inside
            // getStoriesById.
            getStoriesById(contentId);

        } else {
            Toast.makeText(this, getString(R.string.storie_nothing), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Expects data.reels_media[0].items, where each item has a __typename. GraphStoryVideo items
     * keep the first video_resources src and video_duration as type "2", and all others keep
     * display_url as type "1". For example, items [video, image] give entries [type 2, type 1] and
     * later pages [FragStoryVids, FragStoryPic].
     */
    private void getStoriesById(String media_id) {
        // Stays visible until one of the success, JSON-error, failure or thrown-exception paths
        // hides it.
        progressBar.setVisibility(View.VISIBLE);
        try {
            requestInstance.getStoryViaId(media_id, new RequestInstance.ResponseHandler() {
                @Override
                public void OnSuccess(JSONObject jsonObject) {
                    try {
                        JSONObject data = jsonObject.getJSONObject("data");
                        // Only the first reels_media entry is read; an empty reels_media array or
                        // a missing key throws JSONException and ends in the catch below.
                        JSONArray array = data.getJSONArray("reels_media").getJSONObject(0).getJSONArray("items");
                        for (int i = 0; i < array.length(); i++) {
                            ModelStories modelStories = new ModelStories();
                            String typename = array.getJSONObject(i).getString("__typename");
                            JSONObject json = array.getJSONObject(i);
                            // Any typename other than exactly "GraphStoryVideo" is treated as an
                            // image.
                            if (typename.equals("GraphStoryVideo")) {
                                JSONArray jsArray = json.getJSONArray("video_resources");
                                String videoUrl = jsArray.getJSONObject(0).getString("src");
                                int videoDuration = array.getJSONObject(i).getInt("video_duration");

                                modelStories.setVideo(videoUrl);
                                modelStories.setStorie_type("2");
                                modelStories.setVideoTime(videoDuration);
                            } else {
                                String imageUrl = array.getJSONObject(i).getString("display_url");
                                modelStories.setImage(imageUrl);
                                modelStories.setStorie_type("1");
                            }
                            modelStoriesArrList.add(modelStories);
                        }

                        // An empty items array gives no pages, so the user sees a toast and the
                        // screen closes instead of an empty pager.
                        if (modelStoriesArrList.size() != 0) {
                            initViews();
                            fragmentAdapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(ActivityViewStory.this, getString(R.string.storie_nothing), Toast.LENGTH_SHORT).show();
                            finish();
                        }

                        progressBar.setVisibility(View.GONE);

                    } catch (JSONException e) {
                        Toast.makeText(ActivityViewStory.this, "JSONException: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        progressBar.setVisibility(View.GONE);
                        finish();
                    }
                }

                @Override
                public void OnFailure(int statusCode, Throwable throwable, JSONObject jsonObject) {
                    // The toast shows the error response object as text, alongside the status code
                    // and throwable received here.
                    Toast.makeText(ActivityViewStory.this, "OnFailure: " + jsonObject, Toast.LENGTH_SHORT).show();
                    progressBar.setVisibility(View.GONE);
                    finish();
                }
            });
        } catch (JsonException e) {
            Toast.makeText(ActivityViewStory.this, "JsonException 2: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            progressBar.setVisibility(View.GONE);
            finish();
        }
    }

    /**
     * Appends one fragment per story entry in list order, so a pager position equals the index in
     * modelStoriesArrList; each call appends again, so it runs once per successful response.
     */
    private void initViews() {
        for (int i = 0; i < modelStoriesArrList.size(); i++) {
            if (modelStoriesArrList.get(i).getStorie_type().equals("2")) {
                FragStoryVids fragStoryVids = new FragStoryVids();
                fragments.add(fragStoryVids);
                Bundle bundle = new Bundle();
                bundle.putString("url", modelStoriesArrList.get(i).getVideo());
                // The flag depends on item 0 only. For [video, image, video], both video fragments
                // get true; for [image, video], the video gets false.
                bundle.putBoolean("first_video", modelStoriesArrList.get(0).getStorie_type().equals("2"));
                fragStoryVids.setArguments(bundle);
            } else {
                FragStoryPic fragStoryPic = new FragStoryPic();
                fragments.add(fragStoryPic);
                Bundle bundle = new Bundle();
                bundle.putString("url", modelStoriesArrList.get(i).getImage());
                fragStoryPic.setArguments(bundle);
            }
        }
    }

    /**
     * Wraps from the last page back to the first; with 3 items, page 2 goes to 0 and page 1 goes
     * to 2.
     */
    public void viewPagerNext() {
        if (viewPager.getCurrentItem() == modelStoriesArrList.size() - 1) {
            viewPager.setCurrentItem(0); //move to first slide
        } else {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1); //move to next slide
        }
    }

    /**
     * Wraps from the first page to the last; with 3 items, page 0 goes to 2.
     */
    public void viewPagerPrev() {
        if (viewPager.getCurrentItem() == 0) {
            viewPager.setCurrentItem(modelStoriesArrList.size() - 1); //move to last slide
        } else {
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1); //move to previous slide
        }
    }

    /**
     * These lifecycle overrides only delegate to the superclass.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
