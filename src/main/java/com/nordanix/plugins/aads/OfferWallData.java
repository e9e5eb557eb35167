package com.nordanix.plugins.aads;

/**
 * An offer wall that the video ads UI offers; handed on from AAdsFactory to VideoAds.
 */
public class OfferWallData {

    /**
     * Offer wall identifier; this class only carries it and never interprets it.
     */
    public final String id;

    public OfferWallData(String id) {
        this.id = id;
    }
}
