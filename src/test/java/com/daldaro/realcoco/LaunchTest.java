package com.daldaro.realcoco;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void mainActivityStartsAndLoadsTheHomeUrl() throws Exception {
        MainActivity activity = TestBackend.launch().get();

        assertEquals(TestBackend.start() + "/shop/index.html", shadowOf(activity.webFragment.webView).getLastLoadedUrl());
    }
}
