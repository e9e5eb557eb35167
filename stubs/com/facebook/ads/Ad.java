/*
 * Stand-in for the Facebook Audience Network SDK: the Ad interface.
 */
package com.facebook.ads;

public interface Ad {
}
