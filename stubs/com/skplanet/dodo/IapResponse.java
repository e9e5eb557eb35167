/*
 * Stand-in for the T store plug-in's response: its JSON text.
 */
package com.skplanet.dodo;

public class IapResponse {

    private final String content;

    IapResponse(String content) {
        this.content = content;
    }

    public String getContentToString() {
        return content;
    }
}
