package com.sq.sdk.test;

import static org.junit.Assert.assertTrue;

import com.rallator.sdk.XDSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherPlaysSplashIntoGameAndInitSucceeds() throws Exception {
        TestSupport.freshServer();
        TestSupport.launch();
        TestSupport.waitFor(() -> XDSdk.hasInit);
        assertTrue(XDSdk.hasInit);
    }
}
