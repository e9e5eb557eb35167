package com.nordanix.plugins.aads.util;

import com.nordanix.plugins.aads.IPlacementMapper;
import com.nordanix.plugins.astats.util.Common;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps a placement through a table, with a default (which may be null) for the others.
 */
public class PlacementMapper implements IPlacementMapper {

    private final Map<String, String> mMapping;
    private final String mDefaultValue;

    public PlacementMapper(Map<String, String> mapping, String defaultValue) {
        // Copied, so later changes to the caller's map are not seen.
        mMapping = new HashMap<String, String>(mapping);
        mDefaultValue = defaultValue;
    }

    @Override
    public Object mapPlacement(String placement) {
        // Returns the default, possibly null, for placements not in the table.
        return Common.get(mMapping, placement, mDefaultValue);
    }
}
