package com.velvovan;

import java.util.Collection;
import java.util.Map;

/**
 * Operations exposed to the game; each is forwarded by CustomerSupport.
 */
public interface CustomerSupportApi {

    public interface NotificationListener {

        /**
         * Receives the new count only when it differs from the last one stored.
         */
        void onNotificationCount(int count);
    }

    void destroy();

    void setUserId2(String userId);

    void setExtraTags2(Collection<String> tags);

    void setUserData2(Map<String, ? extends Object> data);

    void resume2();

    void pause2();

    void launch2();

    void queryNotifications2();
}
