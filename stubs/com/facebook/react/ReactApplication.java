package com.facebook.react;

/**
 * Stand-in for React Native (a JavaScript host, not served in a version this code needs): the
 * application that hands its ReactNativeHost to ReactActivity.
 */
public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
