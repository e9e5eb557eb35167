/*
 * Stand-in for the MoPub SDK's error codes.
 */
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL, NETWORK_INVALID_STATE, INTERNAL_ERROR, ADAPTER_CONFIGURATION_ERROR, UNSPECIFIED
}
