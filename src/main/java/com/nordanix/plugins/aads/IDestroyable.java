/*
 * Contract for objects that can drop their network listeners and pending state.
 */
package com.nordanix.plugins.aads;

public interface IDestroyable {

    void destroy();
}
