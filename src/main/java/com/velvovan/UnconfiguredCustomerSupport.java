/*
 * Null-object CustomerSupportApi. Apart from launch, every method has an empty body, and launch
 * only writes a warning to its logger.
 */
package com.velvovan;

import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Given when the support desk has no credentials: every call does nothing and no count is reported.
 */
public class UnconfiguredCustomerSupport implements CustomerSupportApi {

    /**
     * The logger name is a fixed string in another package rather than this class's name, so its
     * output appears under that name.
     */
    private final Logger log = LoggerFactory.getLogger("com.nordanix.plugins.acustomersupport.UnconfiguredCustomerSupport");

    @Override
    public void destroy() {
    }

    @Override
    public void setUserId(String userId) {
    }

    @Override
    public void setExtraTags(Collection<String> tags) {
    }

    @Override
    public void setUserData(Map<String, ? extends Object> data) {
    }

    @Override
    public void resume() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void launch() {
        // The only method with any effect: a warning, with no UI shown.
        this.log.warn("Customer support is not configured");
    }

    @Override
    public void queryNotifications() {
    }
}
