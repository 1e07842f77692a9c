/*
 * Paywall screen that lets the user pick a weekly, monthly or yearly subscription, buys it through
 * IapConnector, and confirms the purchase with the HTTP endpoint at keyHttpApiUrl before marking
 * the user premium. onCreate wires the plan tiles, which record the choice in buyType and restyle
 * themselves, and the subscribe button reads buyType to pick the SKU. Prices arrive through
 * onPricesUpdated, and a completed purchase arrives through onSubscriptionPurchased, which hands
 * its token to userPurchaseCheck. The server's answer sets the keyIfPre flag in SharedManager,
 * which onCreate checks on later visits. A Timer posts to a Handler to rotate the feature
 * ViewPager while the screen is open.
 */
package com.cytalor.analyp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.viewpager.widget.ViewPager;

import com.limerse.iap.DataWrappers;
import com.limerse.iap.IapConnector;
import com.limerse.iap.SubscriptionServiceListener;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.cytalor.analyp.adapters.AdapterViewPager;
import com.cytalor.analyp.utilis.PrefabKey;
import com.cytalor.analyp.utilis.SharedManager;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityPre extends Activity implements SubscriptionServiceListener {
    ViewPager mViewPager;
    TextView mPagerTitle;
    IapConnector iapConnector;
    /**
     * Selected plan key read by the subscribe button. It starts as "yearly", so tapping subscribe
     * without choosing a tile buys the yearly SKU.
     */
    private String buyType = "yearly";
    /**
     * Created on the main thread in initViewPager, so update runs on the UI thread even though the
     * TimerTask fires on the Timer's own thread.
     */
    Handler handler;
    Timer timer;
    Runnable update;
    /**
     * Overlay shown while the server verifies a purchase and hidden again when either callback of
     * the request runs.
     */
    private RelativeLayout verifyLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pre);

        // A user already marked premium gets a notice and the screen closes. finish() does not end
        // onCreate, so the remaining setup still runs.
        if (SharedManager.getInstance(getBaseContext()).getBoolean(PrefabKey.keyIfPre, false)) {
            Toast.makeText(this, getString(R.string.pre_active), Toast.LENGTH_SHORT).show();
            finish();
        }

        verifyLayout = findViewById(R.id.preVerifyingLayout);
        mViewPager = findViewById(R.id.preViewPager);
        mPagerTitle = findViewById(R.id.preViewPagerTxt);

        List<String> sub_SKUs = new ArrayList<>();
        // Each subscription SKU is the package name followed by a suffix constant. The same
        // concatenation is used when subscribing and when reading prices, so all three places must
        // stay in step.
        sub_SKUs.add(this.getPackageName() + PrefabKey.preWeekly);
        sub_SKUs.add(this.getPackageName() + PrefabKey.preMouthly);
        sub_SKUs.add(this.getPackageName() + PrefabKey.preYearly);

        // The single "lifetime" product is registered both as an in-app SKU and as a consumable
        // SKU; no button on this screen buys it.
        List<String> inApp_SKUs = Collections.singletonList("lifetime");
        List<String> consumableSKUs = Collections.singletonList("lifetime");

        iapConnector = new IapConnector(this, consumableSKUs, inApp_SKUs, sub_SKUs, getString(R.string.blngRsa), true);
        // Registering this activity routes price updates to onPricesUpdated and purchase results
        // to onSubscriptionPurchased.
        iapConnector.addSubscriptionListener(this);

        RelativeLayout preWeeklyLayout, preMouthlyLayout, preYearlyLayout;

        //plan titles, recolored for the selected plan
        TextView preWeeklyTextView = findViewById(R.id.preWeeklyTxt);
        TextView preMouthlyTextView = findViewById(R.id.preMouthlyText);
        TextView preYearlyTextView = findViewById(R.id.preYearlyText);

        //plan icons, tinted for the selected plan
        ImageView weeklyImageView = findViewById(R.id.preWeeklyIcn);
        ImageView mouthlyImageView = findViewById(R.id.mouthlyIcn);
        ImageView yearlyImageView = findViewById(R.id.yearlyIcn);

        ImageView closeBtn = findViewById(R.id.preCloseActivity);

        //premium prices
        TextView preWeeklyPrice = findViewById(R.id.premiumWeeklyPrice);
        TextView preMouthlyPrice = findViewById(R.id.premiumMouthlyPrice);
        TextView preYearlyPrice = findViewById(R.id.premiumYearlyPrice);

        //pre info view
        TextView preWeeklyInfo = findViewById(R.id.preWeeklyInfoTxt);
        TextView preMouthlyInfo = findViewById(R.id.preMouthlyInfoTxt);
        TextView preYearlyInfo = findViewById(R.id.preYearlyInfoTxt);

        preWeeklyLayout = findViewById(R.id.preWeeklyLayout);
        preMouthlyLayout = findViewById(R.id.preMouthlyLayout);
        preYearlyLayout = findViewById(R.id.preYearlyLayout);

        TextView preSubBtnView = findViewById(R.id.preSubBtn);


        // Each plan tile sets buyType and restyles all three tiles. The chosen tile gets white
        // text and a white icon on a highlighted background; the others get primary-colored text
        // and blue icons on the plain background.
        preWeeklyLayout.setOnClickListener(v -> {

            buyType = "weekly";

            preWeeklyTextView.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
            preMouthlyTextView.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
            preYearlyTextView.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));

            preWeeklyPrice.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
            preMouthlyPrice.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
            preYearlyPrice.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));

            preWeeklyInfo.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
            preMouthlyInfo.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
            preYearlyInfo.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));


            DrawableCompat.setTint(weeklyImageView.getDrawable(), ContextCompat.getColor(this, R.color.colorWhite));
            DrawableCompat.setTint(mouthlyImageView.getDrawable(), ContextCompat.getColor(this, R.color.colorPreBlue));
            DrawableCompat.setTint(yearlyImageView.getDrawable(), ContextCompat.getColor(this, R.color.colorPreBlue));

            preWeeklyLayout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.pre_inner_blue, null));
            preMouthlyLayout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.pre_inner, null));
            preYearlyLayout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.pre_inner, null));

        });


        preMouthlyLayout.setOnClickListener(v -> {

            // Must equal the "mouthly" case label in the subscribe switch; changing one without
            // the other makes the button start no purchase.
            buyType = "mouthly";

            preWeeklyTextView.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
            preMouthlyTextView.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
            preYearlyTextView.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));

            preWeeklyPrice.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
            preMouthlyPrice.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
            preYearlyPrice.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));

            preWeeklyInfo.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
            preMouthlyInfo.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
            preYearlyInfo.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));

            DrawableCompat.setTint(weeklyImageView.getDrawable(), ContextCompat.getColor(this, R.color.colorPreBlue));
            DrawableCompat.setTint(mouthlyImageView.getDrawable(), ContextCompat.getColor(this, R.color.colorWhite));
            DrawableCompat.setTint(yearlyImageView.getDrawable(), ContextCompat.getColor(this, R.color.colorPreBlue));

            preWeeklyLayout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.pre_inner, null));
            preMouthlyLayout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.pre_inner_blue, null));
            preYearlyLayout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.pre_inner, null));

        });


        preYearlyLayout.setOnClickListener(v -> {

            buyType = "yearly";

            preWeeklyTextView.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
            preMouthlyTextView.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
            preYearlyTextView.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));

            preWeeklyPrice.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
            preMouthlyPrice.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
            preYearlyPrice.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));

            preWeeklyInfo.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
            preMouthlyInfo.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
            preYearlyInfo.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));


            DrawableCompat.setTint(weeklyImageView.getDrawable(), ContextCompat.getColor(this, R.color.colorPreBlue));
            DrawableCompat.setTint(mouthlyImageView.getDrawable(), ContextCompat.getColor(this, R.color.colorPreBlue));
            DrawableCompat.setTint(yearlyImageView.getDrawable(), ContextCompat.getColor(this, R.color.colorWhite));


            preWeeklyLayout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.pre_inner, null));
            preMouthlyLayout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.pre_inner, null));
            // The yearly tile uses its own highlighted background rather than pre_inner_blue.
            preYearlyLayout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.pre_inner_yearly, null));
        });

        preSubBtnView.setOnClickListener(v -> {

            // Maps the selected plan to its SKU; a value that matches no case starts no purchase.
            switch (buyType) {
                case "weekly":
                    iapConnector.subscribe(ActivityPre.this, this.getPackageName() + PrefabKey.preWeekly);
                    break;
                case "yearly":
                    iapConnector.subscribe(ActivityPre.this, this.getPackageName() + PrefabKey.preYearly);
                    break;
                case "mouthly":
                    iapConnector.subscribe(ActivityPre.this, this.getPackageName() + PrefabKey.preMouthly);
                    break;
            }
        });


        // Closing always goes to ActivityMain rather than simply popping back to the previous
        // screen.
        closeBtn.setOnClickListener(v -> {
            startActivity(new Intent(this, ActivityMain.class));
            finish();
        });

        this.initViewPager();
    }

    private void initViewPager() {
        // onCreate may already have called finish() for a premium user. Returning here skips the
        // adapter, the listeners and the timer.
        if (this.isFinishing())
            return;

        mPagerTitle.setText(getString(R.string.pre_feature_1));
        AdapterViewPager mAdapter = new AdapterViewPager(this);
        mViewPager.setAdapter(mAdapter);
        // Keeps up to three pages on each side of the current one alive, so swiping and
        // auto-advance do not rebuild them.
        mViewPager.setOffscreenPageLimit(3);

        handler = new Handler();
        update = () -> {
            // Auto-advance cycles through pages 0, 1 and 2 only. From page 2 it wraps to 0;
            // otherwise it moves one page forward, for example 0 to 1 to 2 to 0.
            if (mViewPager.getCurrentItem() == 2) {
                mViewPager.setCurrentItem(0, true);
            } else {
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
            }
        };

        timer = new Timer();
        // The first advance comes after 1200 ms, then one every 5000 ms. The task only posts
        // update to the handler, so views are changed on the UI thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(update);
            }
        }, 1200, 5000);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffSet, int positionMargin) {
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the caption in step with the visible page, whether the change came from
                // swiping, the arrows or the timer; a position with no case leaves the caption
                // unchanged.
                switch (position) {
                    case 0:
                        mPagerTitle.setText(getString(R.string.pre_feature_1));
                        break;
                    case 1:
                        mPagerTitle.setText(getString(R.string.pre_feature_2));
                        break;
                    case 2:
                        mPagerTitle.setText(getString(R.string.pre_feature_3));
                        break;
                    case 3:
                        mPagerTitle.setText(getString(R.string.pre_feature_4));
                        break;
                    case 4:
                        mPagerTitle.setText(getString(R.string.pre_feature_5));
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });


        ImageView next = findViewById(R.id.preViewPagerNext);
        ImageView prev = findViewById(R.id.preViewPagerPrevious);
        // The arrows move one page from the current item through getItem, with no wrap-around as
        // in the timer.
        prev.setOnClickListener(v ->
                mViewPager.setCurrentItem(getItem(-1), true));
        next.setOnClickListener(v ->
                mViewPager.setCurrentItem(getItem(+1), true));
    }

    private int getItem(int i) {
        // Offset from the current page; for example, current page 1 with i = -1 gives 0.
        return mViewPager.getCurrentItem() + i;
    }


    /**
     * Looks up the three price labels again and fills each from the SKU map. A label keeps its
     * layout text when its lookup returns the string "null".
     */
    private void getPrices(Map<String, String> skuDetails) {
        TextView preWeeklyPrice, preMouthlyPrice, preYearlyPrice;
        preWeeklyPrice = findViewById(R.id.premiumWeeklyPrice);
        preMouthlyPrice = findViewById(R.id.premiumMouthlyPrice);
        preYearlyPrice = findViewById(R.id.premiumYearlyPrice);

        String preWeeklyPriceSet = getPriceSku(skuDetails, this.getPackageName() + PrefabKey.preWeekly);
        String preMouthlyPriceSet = getPriceSku(skuDetails, this.getPackageName() + PrefabKey.preMouthly);
        String preYearlyPriceSet = getPriceSku(skuDetails, this.getPackageName() + PrefabKey.preYearly);

        if (!preWeeklyPriceSet.equals("null"))
            preWeeklyPrice.setText(preWeeklyPriceSet);
        if (!preMouthlyPriceSet.equals("null"))
            preMouthlyPrice.setText(preMouthlyPriceSet);
        if (!preYearlyPriceSet.equals("null"))
            preYearlyPrice.setText(preYearlyPriceSet);
    }

    /**
     * Linear scan for an exact key match; returns an empty string when the SKU is absent,
     * including for an empty map.
     */
    private String getPriceSku(Map<String, String> skuDetails, String get_sku) {
        for (Map.Entry<String, String> map : skuDetails.entrySet()) {
            if (map.getKey().equals(get_sku)) {
                return map.getValue();
            }
        }
        return "";
    }


    /**
     * Sends the purchase details to SubCheck and lets the reply decide the premium flag. Only a
     * status of SUCCESS stores true and opens ActivityMain; any other status, a reply without a
     * status field, or a failed request stores false and keeps the user here.
     */
    private void userPurchaseCheck(String is_sku, String token, String orderId) {

        verifyLayout.setVisibility(View.VISIBLE);
        AsyncHttpClient client;
        client = new AsyncHttpClient();
        // Uses the platform's default http.agent string as the User-Agent.
        client.setUserAgent(System.getProperty("http.agent"));

        StringEntity entity = null;
        JSONObject jsonObject = new JSONObject();
        try {
            // The body carries the stored user id, the SKU, the purchase token, the order id, the
            // ANDROID_ID, and the package name under the Authorization key.
            jsonObject.put("uuid", SharedManager.getInstance(this).getString(PrefabKey.keyUserId));
            jsonObject.put("is_sku", is_sku);
            jsonObject.put("token", token);
            jsonObject.put("order_id", orderId);
            jsonObject.put("device_id",
                    Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
            jsonObject.put("Authorization", this.getPackageName());
            entity = new StringEntity(jsonObject.toString());
        } catch (JSONException ex) {
            ex.printStackTrace();
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }

        // The URL is keyHttpApiUrl with SubCheck appended directly; no separator is added here.
        client.post(this, PrefabKey.keyHttpApiUrl + "SubCheck", entity,
                "application/json", new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        try {
                            if (response.getString("status").equals("SUCCESS")) {

                                SharedManager.getInstance(getBaseContext()).setBoolean(PrefabKey.keyIfPre, true);

                                Toast.makeText(ActivityPre.this, getString(R.string.pre_success), Toast.LENGTH_LONG).show();
                                Intent storeIntent = new Intent(ActivityPre.this, ActivityMain.class);
                                startActivity(storeIntent);
                                finish();

                            } else {
                                SharedManager.getInstance(getBaseContext()).setBoolean(PrefabKey.keyIfPre, false);
                                Toast.makeText(ActivityPre.this, getString(R.string.pre_dismiss), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            SharedManager.getInstance(getBaseContext()).setBoolean(PrefabKey.keyIfPre, false);
                            Toast.makeText(ActivityPre.this, getString(R.string.pre_dismiss) + e.getMessage(), Toast.LENGTH_LONG).show();

                        }
                        // Reached after the status check and after the catch alike, so the overlay
                        // is hidden for every parsed JSON reply.
                        verifyLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        verifyLayout.setVisibility(View.GONE);
                        SharedManager.getInstance(getBaseContext()).setBoolean(PrefabKey.keyIfPre, false);
                        // errorResponse is null when the request fails without a JSON body
                        Toast.makeText(ActivityPre.this, getString(R.string.pre_dismiss) + String.valueOf(errorResponse), Toast.LENGTH_LONG).show();
                    }
                });
    }


    @Override
    public void onPricesUpdated(Map<String, String> map) {
        // Prices from the billing library replace the layout's placeholder price labels.
        getPrices(map);
    }

    @Override
    public void onSubscriptionPurchased(DataWrappers.PurchaseInfo purchaseInfo) {
        // Only the SKU, token and order id are passed on; the server's reply, not the purchase
        // itself, sets the premium flag.
        userPurchaseCheck(purchaseInfo.getSku(), purchaseInfo.getPurchaseToken(), purchaseInfo.getOrderId());
    }

    @Override
    public void onSubscriptionRestored(DataWrappers.PurchaseInfo purchaseInfo) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The timer is not started when onCreate finished early for a premium user.
        if (timer != null) timer.cancel();
    }

    @Override
    public void onBackPressed() {
        // Back always leads to ActivityMain and closes this screen, matching the close button.
        Intent returnIntent = new Intent(this, ActivityMain.class);
        startActivity(returnIntent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Zero animation resources turn off the transition animation as the screen comes to the
        // front.
        overridePendingTransition(0, 0);
    }

}
