package com.nordanix.plugins.aads;

/**
 * Turns a game placement into a network id, such as a zone.
 */
public interface IPlacementMapper {

    /**
     * @return what the network knows the placement as, or null when it does not serve it.
     */
    Object mapPlacement(String placement);
}
