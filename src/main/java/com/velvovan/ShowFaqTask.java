package com.velvovan;

import com.helpshift.Helpshift;

import java.util.HashMap;

class ShowFaqTask implements Runnable {

    final HashMap config;
    final HelpshiftSupport helpshift;

    ShowFaqTask(HelpshiftSupport helpshift, HashMap config) {
        this.helpshift = helpshift;
        this.config = config;
    }

    @Override
    public void run() {
        this.helpshift.log.debug("Launch FAQ with config: {}", this.config);
        Helpshift.showFAQs(this.helpshift.platformEnvironment.getActivity(), this.config);
        // Marks a refresh for resume after the user leaves the FAQ screen.
        this.helpshift.queryPending.set(true);
    }
}
