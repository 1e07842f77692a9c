/*
 * Supplies a fixed three-page pager in which every page inflates the same layout and shows only
 * one of its three images. Page 0 shows first, page 1 second and page 2 third. Pages are plain
 * views, so isViewFromObject compares by identity and destroyItem removes the view that
 * instantiateItem added and returned.
 */
package com.cytalor.analyp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.cytalor.analyp.R;

public class AdapterViewPager extends PagerAdapter {

    private final LayoutInflater layoutInflater;

    public AdapterViewPager(Context context) {
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // The count is fixed at 3, matching the three cases handled in instantiateItem.
        return 3;
    }

    @Override
    public boolean isViewFromObject(View view, @NonNull Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View view = layoutInflater.inflate(R.layout.items_pager, container, false);
        ImageView first = view.findViewById(R.id.first);
        ImageView second = view.findViewById(R.id.second);
        ImageView third = view.findViewById(R.id.third);
        // Exactly one image is visible per page; for position 1, second is shown and first and
        // third are GONE.
        switch (position) {
            case 0:
                first.setVisibility(View.VISIBLE);
                second.setVisibility(View.GONE);
                third.setVisibility(View.GONE);
                break;
            case 1:
                second.setVisibility(View.VISIBLE);
                first.setVisibility(View.GONE);
                third.setVisibility(View.GONE);
                break;
            case 2:
                third.setVisibility(View.VISIBLE);
                first.setVisibility(View.GONE);
                second.setVisibility(View.GONE);
                break;
        }
        // The view must be added to the container here and returned as the key object that
        // isViewFromObject and destroyItem later receive.
        container.addView(view);
        return view;
    }
}
