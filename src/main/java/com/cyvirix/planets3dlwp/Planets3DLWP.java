/*
 * Live wallpaper service whose engines draw with Planets3DRenderer. Each onCreateEngine call makes
 * a new renderer and engine, and gives the renderer to the engine both for drawing and as its
 * OffsetCallback. The engine forwards only the horizontal scroll offset, which the renderer uses
 * to pan the scene.
 */
package com.cyvirix.planets3dlwp;

import android.service.wallpaper.WallpaperService;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

public class Planets3DLWP extends GLWallpaperService {
    private Planets3DRenderer renderer;
    private MyEngine engine;

    class MyEngine extends GLEngine {
        private OffsetCallback offsetCallback;

        public MyEngine(OffsetCallback offsetCallback) {
            this.offsetCallback = offsetCallback;
        }
        
        public void onOffsetsChanged(float xOffset, float yOffset,
                float xOffsetStep, float yOffsetStep, int xPixelOffset,
                int yPixelOffset) {
            offsetCallback.offsetChanged(xOffset);
        }
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public WallpaperService.Engine onCreateEngine() {
        renderer = new Planets3DRenderer(this);
        engine = new MyEngine(renderer);
        engine.setRenderer(renderer);
        return engine;
    }
}
