package com.nordanix.plugins.asocial;

/**
 * An achievement and the player's progress in it.
 */
public abstract class Achievement {

    /**
     * @return the progress in percent, 0 to 100.
     */
    public abstract float getProgress();

    /**
     * Raises the progress to the given percent; a lower value changes nothing.
     */
    public abstract void updateProgress(float percent);
}
