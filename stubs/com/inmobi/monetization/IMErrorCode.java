/*
 * Stand-in for the InMobi SDK's error codes.
 */
package com.inmobi.monetization;

public enum IMErrorCode {
    NO_FILL, INVALID_REQUEST, NETWORK_ERROR, INTERNAL_ERROR
}
