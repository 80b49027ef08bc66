/*
 * Tests the compressor module through the host's name lookup, with a small JCodec-encoded clip as
 * input. One test checks that output goes to the folder of toPath and keeps every frame, scaled to
 * 640x480. Another checks that an empty toPath sends output to the context's cache folder, and a
 * third that a missing input rejects the promise.
 */
package com.f17y;

import static org.junit.Assert.assertEquals;

import com.f17y.VideoCompressor.VideoCompressor;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class VideoCompressorTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Host host = new Host();
    private final VideoCompressor compressor = host.module("FYVideoCompressor");

    /** Three 800x600 frames, to come out as 640x480. */
    private String sourceVideo() throws Exception {
        File file = tmp.newFile("in.mp4");
        // Encodes at 10 frames per second into a temporary file that the rule deletes after each
        // test.
        SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(file, 10);
        for (int i = 0; i < 3; i++) {
            Picture frame = Picture.create(800, 600, ColorSpace.RGB);
            // Filling each frame with a different value, 0, 40 or 80, keeps the three frames
            // distinct.
            frame.fill(i * 40);
            encoder.encodeNativeFrame(frame);
        }
        encoder.finish();
        return file.getPath();
    }

    private Host.Call compress(String videoPath, String toPath) throws Exception {
        Host.Call call = new Host.Call();
        compressor.compressVideo(videoPath, toPath, "", call.promise);
        return call.await();
    }

    @Test
    public void compressesIntoTheFolderOfToPath() throws Exception {
        // Fitting 800x600 into 720x480 takes the smaller ratio, min(720/800, 480/600) = 0.8, which
        // gives 640x480.
        File out = compress(sourceVideo(), new File(tmp.getRoot(), "out.mp4").getPath()).resolved();
        assertEquals(tmp.getRoot(), out.getParentFile());
        FrameGrab grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(out));
        int frames = 0;
        // Decodes until getNativeFrame returns null; the count of 3 shows no frame was dropped,
        // and each must have the scaled cropped size.
        for (Picture frame; (frame = grab.getNativeFrame()) != null; frames++) {
            assertEquals(640, frame.getCroppedWidth());
            assertEquals(480, frame.getCroppedHeight());
        }
        assertEquals(3, frames);
    }

    @Test
    public void compressesIntoTheCacheFolderWithoutToPath() throws Exception {
        assertEquals(host.context.getCacheDir(), compress(sourceVideo(), "").resolved().getParentFile());
    }

    @Test
    public void rejectsAMissingVideo() throws Exception {
        // The path names a file that was never created, so only the promise's method is checked,
        // not its arguments.
        assertEquals("reject", compress(new File(tmp.getRoot(), "missing.mp4").getPath(), "").method);
    }
}
