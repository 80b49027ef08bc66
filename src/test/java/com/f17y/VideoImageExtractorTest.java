/*
 * Tests the frame extractor against Robolectric's shadowed MediaMetadataRetriever, which serves
 * only frames registered for a data source. The video URI is never created on disk; its frames are
 * registered per test. Native graphics mode gives bitmaps real pixels, so written images can be
 * decoded back with ImageIO. The tests cover where the image is written and which failures reject
 * with which code. They also check the path below API 27, where unscaled frames come back and the
 * output must still fit 480.
 */
package com.f17y;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

import com.f17y.VideoImageExtractor.VideoImageExtractor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoImageExtractorTest {
    private static final String VIDEO = "file:///sdcard/clip.mp4";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Host host = new Host();
    private final VideoImageExtractor extractor = host.module("FYVideoImageExtractor");
    /**
     * Built from the same context and URI the extractor receives, so frames registered here match
     * its requests.
     */
    private final DataSource source = DataSource.toDataSource(host.context, Uri.parse(VIDEO));

    private Host.Call extract(double seconds, String imageFile) throws Exception {
        Host.Call call = new Host.Call();
        extractor.extractImageFromVideo(VIDEO, seconds, imageFile, 480, call.promise);
        return call.await();
    }

    private static File assertJpeg(int width, int height, Host.Call call) throws Exception {
        File file = call.resolved();
        // ImageIO decodes the written file back, so the check covers real image content as well as
        // its size.
        BufferedImage image = ImageIO.read(file);
        assertEquals(width, image.getWidth());
        assertEquals(height, image.getHeight());
        return file;
    }

    private static Bitmap frame(int width, int height) {
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void writesTheScaledFrameToImageFileOrTheCacheFolder() throws Exception {
        // 1,500,000 microseconds is the 1.5 seconds requested below, and the 480x480 box matches
        // the size extract passes.
        ShadowMediaMetadataRetriever.addScaledFrame(source, 1_500_000, 480, 480, frame(480, 270));
        File imageFile = new File(tmp.getRoot(), "thumb.jpg");
        assertEquals(imageFile, assertJpeg(480, 270, extract(1.5, imageFile.getPath())));
        // An empty imageFile must put the image in the context's cache folder instead.
        assertEquals(host.context.getCacheDir(), assertJpeg(480, 270, extract(1.5, "")).getParentFile());
    }

    @Test
    public void rejectsWithoutAVideoAFrameOrAWritableImageFile() throws Exception {
        // No frame is registered yet, so the first rejection carries the thumbnail-failure code as
        // its first argument.
        assertEquals("BCVideoImageExtractor.generateThumbnailFailed", extract(1.5, "").args[0]);
        ShadowMediaMetadataRetriever.addScaledFrame(source, 1_500_000, 480, 480, frame(480, 270));
        // The folder "missing" does not exist, so writing the registered frame fails with the
        // write-failure code.
        assertEquals("BCVideoImageExtractor.writeToFileFailed",
                extract(1.5, new File(tmp.getRoot(), "missing/thumb.jpg").getPath()).args[0]);
        // From here the retriever throws for this source, and only the rejection itself is
        // checked.
        ShadowMediaMetadataRetriever.addException(source, new IllegalArgumentException());
        assertEquals("reject", extract(1.5, "").method);
    }

    @Test
    public void scalesTheFrameItselfBelowApi27() throws Exception {
        // Sets SDK_INT to 26 by reflection, and only unscaled frames are registered at 1.5 and 3
        // seconds.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 26);
        ShadowMediaMetadataRetriever.addFrame(source, 1_500_000, frame(1920, 1080));
        ShadowMediaMetadataRetriever.addFrame(source, 3_000_000, frame(320, 180));
        // 1920x1080 fitted into 480 gives 480x270, while 320x180 already fits and keeps its size.
        assertJpeg(480, 270, extract(1.5, ""));
        assertJpeg(320, 180, extract(3, ""));
    }
}
