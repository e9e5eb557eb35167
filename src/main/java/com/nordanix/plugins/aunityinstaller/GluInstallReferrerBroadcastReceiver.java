/*
 * Fans out one broadcast to several receivers named in the app's manifest meta-data. onReceive
 * reads each meta-data entry whose key starts with the installreferrer prefix, takes its value as
 * a class name, loads the class, builds it through its public no-argument constructor and passes
 * it the same context and intent. A class that cannot be found is skipped, a failed construction
 * is logged, and in both cases the loop moves on.
 */
package com.nordanix.plugins.aunityinstaller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.Set;

public class GluInstallReferrerBroadcastReceiver extends BroadcastReceiver {

    @SuppressWarnings("serial")
    static class ReferrerInstantiationException extends Exception {

        public ReferrerInstantiationException(String message, Throwable t) {
            super(message, t);
        }
    }

    private void instantiateAndReceive(Class<?> receiverClass, Context context, Intent intent) throws ReferrerInstantiationException {
        BroadcastReceiver receiver;
        try {
            // getConstructor finds only a public no-argument constructor; a class without one ends
            // in NoSuchMethodException, and a constructor that throws ends in
            // InvocationTargetException.
            receiver = (BroadcastReceiver) receiverClass.getConstructor().newInstance();
        } catch (NoSuchMethodException e) {
            String message = String.format("%s's ctor is not found", receiverClass.getName());
            throw new ReferrerInstantiationException(message, e);
        } catch (InvocationTargetException e) {
            String message = String.format("%s's ctor failed", receiverClass.getName());
            throw new ReferrerInstantiationException(message, e);
        } catch (InstantiationException e) {
            String message = String.format("%s's ctor failed", receiverClass.getName());
            throw new ReferrerInstantiationException(message, e);
        } catch (IllegalAccessException e) {
            String message = String.format("%s's ctor failed", receiverClass.getName());
            throw new ReferrerInstantiationException(message, e);
        }
        // Exceptions thrown by the forwarded receiver are not caught here or in onReceive, so they
        // end the loop for the remaining classes.
        receiver.onReceive(context, intent);
    }

    private Set<String> loadReferrerClassNames(Context context) {
        // A set drops duplicate class names, so two keys naming one class deliver to it once; its
        // iteration order is unspecified.
        Set<String> classNames = new HashSet<>();
        ApplicationInfo applicationInfo;
        try {
            applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            String message = String.format("Failed to find package name: %s", context.getPackageName());
            logError(message, e);
            // An app that cannot find its own package makes onReceive fail with this exception.
            throw new IllegalStateException(message, e);
        }
        Bundle metaData = applicationInfo.metaData;
        // No meta-data at all yields an empty set, and onReceive then does nothing.
        if (metaData == null) {
            return classNames;
        }
        for (String key : metaData.keySet()) {
            if (key.startsWith("com.nordanix.plugins.installreferrer.")) {
                classNames.add(metaData.getString(key));
            }
        }
        return classNames;
    }

    private void logError(String message) {
        Log.e(getClass().getName(), message);
    }

    private void logError(String message, Throwable t) {
        logError(message);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        for (String className : loadReferrerClassNames(context)) {
            Class<?> receiverClass;
            try {
                receiverClass = Class.forName(className);
            } catch (ClassNotFoundException e) {
                continue;
            }
            try {
                instantiateAndReceive(receiverClass, context, intent);
            } catch (ReferrerInstantiationException e) {
                logError(String.format("Failed to instantiate %s", className), e);
            }
        }
    }
}
