package com.nordanix.plugins.aunityinstaller;

import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The game's activity. Plug-ins that need its life cycle register a class whose public static
 * methods of the same names (onStart, onResume, onPause, onStop, onDestroy, and
 * onActivityResult(int, int, Intent)) are called with it.
 */
public class UnityLauncherActivity extends UnityPlayerActivity {

    private static final String TAG = UnityLauncherActivity.class.getName();

    /**
     * A concurrent map lets a listener be registered while a life-cycle call walks the values,
     * without a ConcurrentModificationException.
     */
    private final Map<String, Class<?>> mStaticListeners = new ConcurrentHashMap<String, Class<?>>();

    /**
     * Keeps one class per name; the same name again replaces it.
     */
    public void addStaticListener(String className, Class<?> listenerClass) {
        mStaticListeners.put(className, listenerClass);
    }

    /**
     * Calls each listener's public static method with this name and these parameter types, when
     * it has one; a listener that throws is logged and the others still run.
     */
    private void callStaticListeners(String methodName, Class<?>[] parameterTypes, Object... args) {
        for (Class<?> listener : mStaticListeners.values()) {
            final Method method;
            try {
                // getMethod finds only public methods, including inherited ones; a class without
                // the method is skipped.
                method = listener.getMethod(methodName, parameterTypes);
            } catch (NoSuchMethodException e) {
                continue;
            }
            // Instance methods are skipped, because invoke is given no object.
            if (!Modifier.isStatic(method.getModifiers())) {
                continue;
            }
            try {
                method.invoke(null, args);
            } catch (Exception e) {
                Log.e(TAG, String.format("%s.%s failed", listener.getName(), methodName), e);
            }
        }
    }

    @Override
    protected void onStart() {
        // On the way up, listeners run after super. On the way down (onPause, onStop, onDestroy)
        // they run before it, while the activity is still in its earlier state.
        super.onStart();
        callStaticListeners("onStart", new Class<?>[0]);
    }

    @Override
    protected void onResume() {
        super.onResume();
        callStaticListeners("onResume", new Class<?>[0]);
    }

    @Override
    protected void onPause() {
        callStaticListeners("onPause", new Class<?>[0]);
        super.onPause();
    }

    @Override
    protected void onStop() {
        callStaticListeners("onStop", new Class<?>[0]);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        callStaticListeners("onDestroy", new Class<?>[0]);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The types must match exactly, with primitive ints; a method taking Integer parameters
        // would not be found.
        callStaticListeners("onActivityResult", new Class<?>[] {int.class, int.class, Intent.class},
                requestCode, resultCode, data);
    }
}
