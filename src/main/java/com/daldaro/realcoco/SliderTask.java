package com.daldaro.realcoco;

import java.util.ArrayList;
import java.util.TimerTask;

// Periodically advances the landing banner slider on the UI thread
class SliderTask extends TimerTask {
    final LandingFragment fragment;
    final ArrayList images;
    SliderTask(LandingFragment fragment, ArrayList images) {
        this.fragment = fragment;
        this.images = images;
    }
    @Override
    public void run() {
        // Runs on the Timer thread, so the page change is posted to the pager's thread.
        fragment.sliderPager.post(new SlideRunnable(this));
    }
}
