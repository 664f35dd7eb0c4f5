/*
 * A stand-in for the GL wallpaper library, which no package registry serves: only what this app
 * calls. There is no GL device here (EGL cannot run), so the GL10 handed to the renderer is a
 * stand-in whose calls draw nowhere; the renderer is driven from the surface's lifecycle as the
 * library drives it.
 */
package net.rbgrn.android.glwallpaperservice;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

public abstract class GLWallpaperService extends WallpaperService {

    public interface Renderer extends GLSurfaceView.Renderer {
    }

    public class GLEngine extends Engine {
        private static final long FRAME_MILLIS = 16;

        private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
                new Class<?>[] {GL10.class}, (proxy, method, args) -> null);
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Runnable frame = this::drawFrame;
        private Renderer renderer;
        private boolean sized;
        private boolean visible;

        public void setRenderer(Renderer renderer) {
            this.renderer = renderer;
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            renderer.onSurfaceCreated(gl, null);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            renderer.onSurfaceChanged(gl, width, height);
            sized = true;
            drawFrame();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            this.visible = visible;
            handler.removeCallbacks(frame);
            if (visible && sized) {
                handler.post(frame);
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            sized = false;
            handler.removeCallbacks(frame);
            super.onSurfaceDestroyed(holder);
        }

        private void drawFrame() {
            handler.removeCallbacks(frame);
            renderer.onDrawFrame(gl);
            if (visible) {
                handler.postDelayed(frame, FRAME_MILLIS);
            }
        }
    }
}
