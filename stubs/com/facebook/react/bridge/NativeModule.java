package com.facebook.react.bridge;

/**
 * Stand-in for React Native (a JavaScript host): a module reached from JavaScript by its name.
 */
public interface NativeModule {
    String getName();
}
