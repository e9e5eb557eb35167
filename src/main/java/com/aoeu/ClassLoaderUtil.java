package com.aoeu;

/**
 * Loads classes with the app's class loader; calls from Unity's JNI threads would otherwise get
 * the system class loader, which does not know the app's classes.
 */
public class ClassLoaderUtil {

    private ClassLoaderUtil() {
    }

    public static Class<?> loadClass(String className) throws ClassNotFoundException {
        // Passing true initialises the class on load, so its static initialisers run here.
        return Class.forName(className, true, ClassLoaderUtil.class.getClassLoader());
    }
}
