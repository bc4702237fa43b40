/*
 * Test callback that turns any answer into a string (success, failure with its text, location, or
 * error with its code) and lets a test block until the first answer comes.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertTrue;

import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.location.TSLocation;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Records how a callback was answered, for tests to wait on. */
class Outcome implements TSCallback, TSLocationCallback {
    /**
     * A count of one: the first answer releases await, and later answers still overwrite result.
     */
    private final CountDownLatch done = new CountDownLatch(1);
    private volatile String result;
    volatile TSLocation location;

    @Override
    public void onSuccess() { finish("success"); }

    @Override
    public void onFailure(String error) { finish("failure: " + error); }

    @Override
    public void onLocation(TSLocation location) {
        // Set before finish, so a test reading it after await sees the location.
        this.location = location;
        finish("location");
    }

    @Override
    public void onError(Integer errorCode) { finish("error " + errorCode); }

    private void finish(String outcome) {
        result = outcome;
        done.countDown();
    }

    String await() throws InterruptedException {
        // Waits at most 5 seconds and fails the test with "no answer" otherwise.
        assertTrue("no answer", done.await(5, TimeUnit.SECONDS));
        return result;
    }
}
