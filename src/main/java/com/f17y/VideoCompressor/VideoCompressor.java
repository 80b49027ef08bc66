/*
 * Exposes a React Native method that compresses a video through SiliCompressor on a background
 * thread and resolves a promise with the absolute path of the compressed file. The caller passes a
 * source URI string and an optional target path. Only the target's parent directory is handed to
 * the compressor, which returns the path it actually wrote.
 */
package com.f17y.VideoCompressor;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.iceteck.silicompressorr.SiliCompressor;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;

public class VideoCompressor extends ReactContextBaseJavaModule {

    public VideoCompressor(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "FYVideoCompressor";
    }

    @ReactMethod
    public void compressVideo(String videoPath, String toPath, String options, Promise promise) {

        final Context context = getReactApplicationContext();

        // Running on THREAD_POOL_EXECUTOR lets several compressions run in parallel instead of
        // queuing on AsyncTask's serial default executor.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    File targetFile;
                    String savedTo;

                    // A null or empty toPath falls back to a uniquely named .mp4 file in the app
                    // cache directory, so output then lands in the cache directory.
                    if (toPath != null && !toPath.isEmpty()){
                        targetFile = new File(toPath);
                    } else {
                        targetFile = File.createTempFile("tmp-video-",".mp4", getReactApplicationContext().getCacheDir());

                    }

                    // The compressor writes into the parent directory of the target file
                    savedTo = SiliCompressor.with(context).compressVideo(Uri.parse(videoPath), targetFile.getParent());

                    promise.resolve(new File(savedTo).getAbsolutePath());
                    return null;
                } catch (IOException e) {
                    // IOException and URISyntaxException reject the promise with the caught
                    // exception, so JavaScript sees the failure instead of a never-settled
                    // promise.
                    promise.reject(e);
                    return null;
                } catch (URISyntaxException e) {
                    promise.reject(e);
                    return null;
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);

    }

}
