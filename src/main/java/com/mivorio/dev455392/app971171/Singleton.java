/*
 * Holds one instance, created by the JVM when InstanceHolder is first initialized.
 */
package com.mivorio.dev455392.app971171;

public final class Singleton {
    static final class InstanceHolder {
        public static final Singleton instance = new Singleton();
    }

    private Singleton() {}
}
