/*
 * Holds the types that networks report placement status through: a listener, the five statuses and
 * an immutable placement and status pair. The private constructor prevents instances.
 */
package com.nordanix.plugins.aads;

/**
 * What the ad networks report about their placements.
 */
public final class PlacementManager {

    public interface ActivityListener {
        void onPlacementStatusChanged(StatusChange statusChange);
    }

    public enum Status {
        LOADED, FAILED, SHOWN, CLICKED, DISMISSED
    }

    public static class StatusChange {
        public final String placement;
        public final Status status;

        public StatusChange(String placement, Status status) {
            this.placement = placement;
            this.status = status;
        }

        @Override
        public String toString() {
            return placement + ": " + status;
        }
    }

    private PlacementManager() {
    }
}
