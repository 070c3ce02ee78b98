/*
 * Runs on the UI thread for each SliderTask tick. While autoSlide is set, it moves the banner
 * pager one page forward and wraps from the last image back to the first.
 */
package com.daldaro.realcoco;

class SlideRunnable implements Runnable {
    final SliderTask task;
    SlideRunnable(SliderTask task){
        this.task = task;
    }
    @Override
    public void run() {
        if (task.fragment.autoSlide){
            task.fragment.sliderIndex = task.fragment.sliderPager.getCurrentItem() + 1;
            if (task.fragment.sliderIndex == task.images.size()) {
                task.fragment.sliderIndex = 0;
            }
            task.fragment.sliderPager.setCurrentItem(task.fragment.sliderIndex);
        }
    }
}
