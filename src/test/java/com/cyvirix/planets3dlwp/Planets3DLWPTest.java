/*
 * Runs the live wallpaper through its service and engine under Robolectric, and checks the
 * renderer's private state by reflection. The setup creates, sizes and shows the surface, so the
 * engine draws one frame and then posts a frame every 16 ms on the main looper. The tests advance
 * that looper with idle() to run a chosen number of frames. A GLUtils shadow records each texture
 * upload by the bitmap's top-left pixel. The tests compare those pixels with the same pixel of the
 * decoded drawables.
 */
package com.cyvirix.planets3dlwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.opengl.GLUtils;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.lang.reflect.Field;
import java.nio.FloatBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The wallpaper as the host runs it: bound service, its engine, the surface's lifecycle.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Planets3DLWPTest.TextureUploads.class)
public class Planets3DLWPTest {

    /** Records the colour of each texture the renderer uploads. */
    @Implements(GLUtils.class)
    public static class TextureUploads {
        /**
         * This list is static and outlives each test, so the setup clears it before any texture is
         * uploaded.
         */
        static final List<Integer> colours = new ArrayList<>();

        @Implementation
        protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
            // The top-left pixel identifies which bitmap was uploaded; colour() reads the same
            // pixel from the decoded drawable.
            colours.add(bitmap.getPixel(0, 0));
        }
    }

    private Planets3DLWP service;
    private WallpaperService.Engine engine;
    private Object renderer;

    @Before
    public void showWallpaper() throws Exception {
        // Cleared before the surface is created, so the list holds only this setup's uploads.
        TextureUploads.colours.clear();
        service = Robolectric.setupService(Planets3DLWP.class);
        engine = service.onCreateEngine();
        SurfaceHolder holder = engine.getSurfaceHolder();
        // The order created, changed, then visible is needed: the engine posts frames only once a
        // size has been set.
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 480, 800);
        engine.onVisibilityChanged(true);
        renderer = field(service, "renderer");
    }

    @Test
    public void drawsTheDefaultSceneFrameAfterFrameWhileVisible() throws Exception {
        assertTrue(service.getApplication() instanceof Planets3DLWPApplication);
        // With no stored preferences the renderer uses its defaults: 150 stars, a 2550-point
        // planet, background 1 and the earth texture.
        assertEquals(150, field(renderer, "numStars"));
        assertEquals(2550, field(field(renderer, "planet"), "points"));
        assertEquals(List.of(colour(R.drawable.background_1), colour(R.drawable.earth)),
                TextureUploads.colours);

        FloatBuffer stars = (FloatBuffer) field(renderer, "starVertices");
        // Star positions are read three floats each, so index 0 is the first star's x and index 3
        // is the second star's x.
        stars.put(0, 0.0f);
        stars.put(3, -100.0f); // past the left edge
        float degrees = (float) field(renderer, "degPlanet");
        idle(Duration.ofMillis(100));
        // Each frame turns the planet by 0.1 degree, so a 0.3 degree gain counts as 3 frames; at
        // 16 ms a frame, 100 ms should give at least five.
        int frames = Math.round(((float) field(renderer, "degPlanet") - degrees) / 0.1f);
        assertTrue(frames >= 5);
        // The first star started at x = 0 and drifts 0.002 to the left each frame.
        assertEquals(-0.002f * frames, stars.get(0), 1e-5f);
        // A star pushed past the left edge is expected to wrap around to positive x.
        assertTrue(stars.get(3) > 0.0f);

        engine.onVisibilityChanged(false);
        degrees = (float) field(renderer, "degPlanet");
        idle(Duration.ofSeconds(1));
        // Hiding the wallpaper removes the pending frame, so the angle must not change at all.
        assertEquals(degrees, (float) field(renderer, "degPlanet"), 0.0f);

        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 480, 800);
        // An unchanged size keeps the same star buffer, while a new width and height builds a new
        // one.
        assertSame(stars, field(renderer, "starVertices"));
        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 800, 480);
        assertNotSame(stars, field(renderer, "starVertices"));

        // A new surface brings a new GL context: the same size still uploads the textures again.
        TextureUploads.colours.clear();
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 800, 480);
        assertEquals(2, TextureUploads.colours.size());
    }

    @Test
    public void scrollReachesTheRenderer() throws Exception {
        engine.onOffsetsChanged(0.75f, 0.0f, 0.25f, 0.0f, -360, 0);
        assertEquals(0.75f, (float) field(renderer, "offset"), 0.0f);
    }

    @Test
    public void takesAChangedSettingOnTheNextFrame() throws Exception {
        prefs().edit().putString("stars", "4").putString("background", "2")
                .putString("planet", "4").commit();
        TextureUploads.colours.clear();
        idle(Duration.ofMillis(16));
        // The stored value "4" selects 200 stars, and 200 stars take 600 floats at three floats
        // each.
        assertEquals(200, field(renderer, "numStars"));
        assertEquals(600, ((FloatBuffer) field(renderer, "starVertices")).capacity());
        assertEquals(List.of(colour(R.drawable.background_2), colour(R.drawable.mars)),
                TextureUploads.colours);

        // An unknown value keeps the count.
        prefs().edit().putString("stars", "7").commit();
        idle(Duration.ofMillis(16));
        assertEquals(200, field(renderer, "numStars"));
    }

    private SharedPreferences prefs() {
        return service.getSharedPreferences("Planets3DLWP", Context.MODE_PRIVATE);
    }

    private int colour(int drawable) {
        return BitmapFactory.decodeResource(service.getResources(), drawable).getPixel(0, 0);
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /**
     * getDeclaredField searches only the runtime class itself, so the field must be declared there
     * and not on a superclass.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
