package com.cytalor.analyp.listeners;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * A pager page that inflates providelayoutId(), hands the root to initView, and calls initData the
 * first time the page is both built and shown; again each time it is shown when
 * setIsRealTimeRefresh() is true.
 */
public abstract class BaseLazyLoadFragment extends Fragment {
    private boolean isViewCreated;
    private boolean isDataLoaded;

    protected abstract int providelayoutId();

    protected abstract boolean setIsRealTimeRefresh();

    protected abstract void initView(View rootView);

    protected abstract void initData();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(providelayoutId(), container, false);
        initView(rootView);
        isViewCreated = true;
        lazyLoad();
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        lazyLoad();
    }

    private void lazyLoad() {
        if (isViewCreated && getUserVisibleHint() && (!isDataLoaded || setIsRealTimeRefresh())) {
            isDataLoaded = true;
            initData();
        }
    }
}
