/*
 * Forwards notification counts to Unity by sending a message to a named game object.
 */
package com.velvovan;

import static com.velvovan.Utils.check;

import com.unity3d.player.UnityPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnityCallbacks implements CustomerSupportApi.NotificationListener {

    private final Logger log = LoggerFactory.getLogger("com.nordanix.plugins.acustomersupport.UnityCustomerSupportCallbacks");
    private final String gameObject;


    /**
     * Ctor.
     *
     * @param gameObject the name of the game object that unity will deliver the callback to.
     */
    public UnityCallbacks(String gameObject) {
        check(gameObject != null, "gameObject == null");
        this.gameObject = gameObject;
    }

    @Override
    public void onNotificationCount(int count) {
        this.log.trace("onNotificationReceived({})", count);
        // The count is sent as a decimal string, with 3 becoming "3", to the game object's
        // OnCustomerSupportNotificationCountChanged method; the constructor rejects a null name.
        UnityPlayer.UnitySendMessage(this.gameObject,
                "OnCustomerSupportNotificationCountChanged", String.valueOf(count));
    }
}
