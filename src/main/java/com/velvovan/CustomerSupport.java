package com.velvovan;

import java.util.Arrays;

/**
 * Thin wrapper that forwards calls to a CustomerSupportApi.
 */
public class CustomerSupport {

    private CustomerSupportApi api;

    /**
     * Ctor.
     */
    public CustomerSupport(CustomerSupportApi api) {
        // Not null-checked; a null api fails on the first call.
        this.api = api;
    }

    public void destroy() {
        this.api.destroy();
    }

    public void launch() {
        this.api.launch();
    }

    public void pause() {
        this.api.pause();
    }

    public void queryNotifications() {
        this.api.queryNotifications();
    }

    public void resume() {
        this.api.resume();
    }

    public void setExtraTags(String[] tags) {
        // The array is wrapped, not copied; setExtraTags copies it.
        this.api.setExtraTags(Arrays.asList(tags));
    }

    public void setUserData(String[] arr) {
        // Array holds key, value pairs; an odd length throws IllegalArgumentException.
        this.api.setUserData(Utils.toMap(arr));
    }

    public void setUserId(String userId) {
        this.api.setUserId(userId);
    }
}
