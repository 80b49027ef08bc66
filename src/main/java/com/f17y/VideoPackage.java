/*
 * Registers the video compressor and the frame extractor as React Native native modules, and adds
 * no view managers.
 */
package com.f17y;

import com.f17y.VideoCompressor.VideoCompressor;
import com.f17y.VideoImageExtractor.VideoImageExtractor;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class VideoPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call builds fresh module instances bound to the given context; Host looks modules
        // up by name from this list.
        return Arrays.<NativeModule>asList(new VideoCompressor(reactContext), new VideoImageExtractor(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
