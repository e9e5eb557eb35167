/*
 * Declares what a support backend offers: lifecycle calls, user identity, tags and metadata,
 * showing support, and querying a notification count that NotificationListener receives.
 */
package com.velvovan;

import java.util.Collection;
import java.util.Map;

public interface CustomerSupportApi {

    public interface NotificationListener {

        void onNotificationCount(int count);
    }

    void destroy();

    void setUserId(String userId);

    void setExtraTags(Collection<String> tags);

    void setUserData(Map<String, ? extends Object> data);

    void resume();

    void pause();

    void launch();

    void queryNotifications();
}
