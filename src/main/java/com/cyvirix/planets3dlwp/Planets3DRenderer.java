/*
 * Draws the wallpaper scene with OpenGL ES 1.x: a textured background plane, a drifting field of
 * point stars and a lit, textured sphere spinning about a tilted axis. The work is split by GL
 * callback. onSurfaceCreated sets fixed GL state. onSurfaceChanged sets the projection and lights,
 * and calls init to build stars, textures and meshes when the size changes. onDrawFrame draws each
 * frame. A preference change only sets a volatile flag, and the next frame rebuilds the scene on
 * the GL thread; scroll offsets from offsetChanged pan the whole scene sideways.
 */
package com.cyvirix.planets3dlwp;

import static java.lang.Math.PI;
import static java.lang.Math.cos;
import static java.lang.Math.sin;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

public class Planets3DRenderer implements GLSurfaceView.Renderer,
        SharedPreferences.OnSharedPreferenceChangeListener,
        GLWallpaperService.Renderer, OffsetCallback {
    private Context context;
    private SharedPreferences prefs;
    /**
     * Near-plane half-extents of the frustum and the width-to-height ratio; onSurfaceChanged sets
     * them before calling init, which reads them to place stars and size the background.
     */
    private float scaleX;
    private float scaleY;
    private float ratio;
    private Background background;
    private Planet planet;
    private float degPlanet = 0.0f;
    private int[] textures = new int[2];
    /**
     * Set by onSharedPreferenceChanged, then read and cleared by onDrawFrame on the GL thread;
     * volatile so that thread sees the write.
     */
    private volatile boolean init = false;
    private int savedWidth;
    private int savedHeight;
    /**
     * Last horizontal scroll offset; onDrawFrame turns it into a sideways translation each frame.
     */
    private float offset;
    /**
     * Three floats per star in a direct, native-order buffer that GL reads; onDrawFrame rewrites
     * the x values in place to move the stars.
     */
    private FloatBuffer starVertices;
    /**
     * Stars drawn and moved each frame; init sets it from the stars preference and sizes
     * starVertices by it, so the two stay in step.
     */
    private int numStars = 150;

    public Planets3DRenderer(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("Planets3DLWP", Context.MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(this);
    }
    
    /**
     * Needs the GL context current and scaleY and ratio already set, which onSurfaceChanged does
     * before its first call.
     */
    private void init(GL10 gl, int width, int height) {
        // Values 1 to 4 give 0, 100, 150 or 200 stars; any other value keeps the current count,
        // which starts at 150.
        String sStars = prefs.getString("stars", "3");
        if ("1".equals(sStars)) {
            numStars = 0;
        }
        if ("2".equals(sStars)) {
            numStars = 100;
        }
        if ("3".equals(sStars)) {
            numStars = 150;
        }
        if ("4".equals(sStars)) {
            numStars = 200;
        }

        // add some random stars
        Random random = new Random();
        float vertexArray[] = new float[numStars * 3];
        for (int i = 0; i < numStars; i++) {

            // nextFloat is in [0, 1), so z lies in (-9, -5], between the planet's depth and the
            // background plane.
            float z = -5.0f + (-Math.abs(random.nextFloat() * 4));
            // atan(scaleY / 3) · 2 is the vertical field of view for near plane 3 and half-height
            // scaleY; tan of half of it times |z| is the visible half-height at that depth. With
            // scaleY 1.5 and z -7: 0.5 · 7 = 3.5.
            float topY = (float) Math.tan((float) Math.atan(scaleY / 3) * 2 / 2) * Math.abs(z); // top left B vertical

            // Spreads y over the visible height plus a 1.5 margin on each side; with topY 3.5 that
            // runs from -5 up to just under 5.
            float y = -topY - 1.5f + random.nextFloat() * (topY * 2 + 3.0f);

            // Half-width at depth z, from the vertical angle times ratio. In portrait with ratio
            // 0.5625 and z -7: tan(0.927 · 0.5625 / 2) · 7 ≈ 1.87.
            float leftX = (float) Math.tan((float) Math.atan(scaleY / 3) * 2 * ratio / 2 ) * Math.abs(z); // top left C horizontal
            // The 1.5 margin on each side equals the largest sideways pan, ±1.5, applied in
            // onDrawFrame.
            float x = -leftX + -1.5f + random.nextFloat() * (leftX * 2 + 3.0f);

            vertexArray[i * 3] = x;
            vertexArray[i * 3 + 1] = y;
            vertexArray[i * 3 + 2] = z;
        }

        // Four bytes per float; GL needs native byte order to read the values. With zero stars the
        // buffer is empty and onDrawFrame skips drawing.
        ByteBuffer bb = ByteBuffer.allocateDirect(numStars * 3 * 4);
        bb.order(ByteOrder.nativeOrder());
        starVertices = bb.asFloatBuffer();
        starVertices.put(vertexArray);
        starVertices.position(0);

        // textures[0] holds the background and textures[1] the planet; the draw methods bind them
        // by these indices. The previous pair is freed first.
        gl.glDeleteTextures(2, textures, 0);
        gl.glGenTextures(2, textures, 0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
        Bitmap bgBM = null;
        String sBG = prefs.getString("background", "1");
        if ("1".equals(sBG)) {
            bgBM = BitmapFactory.decodeResource(context.getResources(), R.drawable.background_1);
        }
        if ("2".equals(sBG)) {
            bgBM = BitmapFactory.decodeResource(context.getResources(), R.drawable.background_2);
        }
        // No mipmaps are made, so the min filter must be a non-mipmap one; GL's default mipmap
        // filter would leave the texture incomplete.
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        // Uploads level 0; GL keeps its own copy, so the bitmap can be recycled right after.
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bgBM, 0);
        bgBM.recycle();

        gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[1]);
        Bitmap planetBM = null;
        String sPlanet = prefs.getString("planet", "3");
        if ("1".equals(sPlanet)) {
            planetBM = BitmapFactory.decodeResource(context.getResources(), R.drawable.mercury);
        }
        if ("2".equals(sPlanet)) {
            planetBM = BitmapFactory.decodeResource(context.getResources(), R.drawable.venus);
        }
        if ("3".equals(sPlanet)) {
            planetBM = BitmapFactory.decodeResource(context.getResources(), R.drawable.earth);
        }
        if ("4".equals(sPlanet)) {
            planetBM = BitmapFactory.decodeResource(context.getResources(), R.drawable.mars);
        }
        if ("5".equals(sPlanet)) {
            planetBM = BitmapFactory.decodeResource(context.getResources(), R.drawable.jupiter);
        }
        if ("6".equals(sPlanet)) {
            planetBM = BitmapFactory.decodeResource(context.getResources(), R.drawable.saturn);
        }
        if ("7".equals(sPlanet)) {
            planetBM = BitmapFactory.decodeResource(context.getResources(), R.drawable.uranus);
        }
        if ("8".equals(sPlanet)) {
            planetBM = BitmapFactory.decodeResource(context.getResources(), R.drawable.neptune);
        }
        if ("9".equals(sPlanet)) {
            planetBM = BitmapFactory.decodeResource(context.getResources(), R.drawable.pluto);
        }
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, planetBM, 0);
        planetBM.recycle();
        gl.glEnable(GL10.GL_TEXTURE_2D);

        final float radius = 1.5f;
        final float z = 9.0f; // background Z-distance

        // Same vertical field of view as the star code: 2 · atan(0.5) ≈ 0.927 rad for scaleY 1.5.
        final float fov = (float) Math.atan(scaleY / 3) * 2;

        // The width factor is held at 1 or more, so in portrait the square is sized from the
        // vertical angle and still spans the full height.
        float ratio = 1.f;
        if (this.ratio > 1.0) {
            ratio = this.ratio;
        } 

        // Half-size of the background square at depth 9. With factor 1: tan(0.4636) · 9 = 0.5 · 9
        // = 4.5; in landscape with ratio 1.78: tan(0.825) · 9 ≈ 9.8.
        final float x = (float) Math.tan(fov * ratio / 2) * z;

        background = new Background(x);
        // Mesh centered at z -5 with radius 1.5 and 50 segments; the rotations in onDrawFrame
        // pivot about this same depth.
        planet = new Planet(0.0f, 0.0f, -5.0f, radius, 50.0, 0);
    }

    public void onDrawFrame(GL10 gl) {
        // Runs the rebuild requested by onSharedPreferenceChanged, here on the GL thread. The flag
        // is cleared first, so a change made during the rebuild is taken on the next frame.
        if (init) {
            init = false;
            init(gl, savedWidth, savedHeight);
        }
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        gl.glLoadIdentity();

        // Update our light
        float[] pos = { 0.0f, 0.0f, -2.5f, 1.0f }; // X, Y, Z, (0=directional / 1=point)
        // Set after glLoadIdentity and before the pan, so the light is fixed in eye space and does
        // not move with the scene.
        gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_POSITION, pos, 0);

        // Offset 0 shifts the scene +1.5, 0.5 leaves it centered and 1 shifts it -1.5.
        gl.glTranslatef(-(-1.0f + offset * 2) * 1.5f, 0.0f, 0.0f);

        // draw stars
        if (numStars > 0) {
            // Stars are untextured white points, so texturing is off while they draw and back on
            // for the background and planet.
            gl.glDisable(GL10.GL_TEXTURE_2D);
    
            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glPointSize(3);
            gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, starVertices);
            gl.glDrawArrays(GL10.GL_POINTS, 0, numStars);
            gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    
            gl.glEnable(GL10.GL_TEXTURE_2D);
    
    
            // move stars
            for (int i = 0; i < numStars; i++) {
                float fov = (float) Math.atan(scaleY / 3) * 2;
                float leftX = (float) Math.tan(fov * ratio / 2 ) * Math.abs(starVertices.get(i*3+2)); // top left C
                float x = starVertices.get(i*3);
                // A star past the left edge plus margin jumps to the right edge plus margin;
                // otherwise it drifts left 0.002 units per frame, so the field scrolls without
                // end.
                if (x < -leftX - 1.5f) {
                    x = leftX + 1.5f;
                } else {
                    x -= 0.002f;
                }
                starVertices.put(i*3, x);
            }
        }
        background.draw(gl);

        // Rotates about the planet's center: move to its depth, tilt 12.5° about x, spin about y,
        // then move back, because the mesh is built already at z -5.
        gl.glTranslatef(0.0f, 0.0f, -5.0f);
        gl.glRotatef(12.5f, -1.0f, 0.0f, 0.0f);
        gl.glRotatef(degPlanet, 0.0f, 1.0f, 0.0f);
        // Adds 0.1° per frame and restarts at 0 once 359.8 is reached, so one turn takes about
        // 3600 frames.
        if (degPlanet >= 359.8f) {
            degPlanet = 0.0f;
        } else {
            degPlanet = degPlanet + 0.1f;
        }
        gl.glTranslatef(0.0f, 0.0f, 5.0f);
        planet.draw(gl);
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
        ratio = (float) width / height;
        // Vertical half-extent is fixed at 1.5 and horizontal is scaled by aspect, so the vertical
        // field of view stays 2 · atan(0.5) in any orientation.
        scaleX = 1.5f * ratio;
        scaleY = 1.5f;

        // savedWidth starts at 0 and onSurfaceCreated resets it, so the first call with a real size
        // on each new GL context builds the scene. Later calls rebuild only on a size change.
        if (width != savedWidth || height != savedHeight) {
            init(gl, width, height);
            savedWidth = width;
            savedHeight = height;
        }

        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        gl.glViewport(0, 0, width, height);
        // Depth range 3 to 10 holds the planet (3.5 to 6.5), the stars (5 to 9) and the background
        // at 9.
        gl.glFrustumf(-scaleX, scaleX, -scaleY, scaleY, 3, 10);

        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();

        // Setup lights for our lovely planets.
        float ambientcolor[] = { 0.75f, 0.75f, 0.75f, 1.0f }; // Ambient
        // A strong grey ambient keeps the far side visible; the point light sits at z -2.5,
        // between the eye and the planet's front at -3.5.
        gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_AMBIENT, ambientcolor, 0);
        float diffusecolor[] = { 1.0f, 1.0f, 1.0f, 1.0f }; // White diffuse
        gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_DIFFUSE, diffusecolor, 0);
        float lightpos[] = { 0.0f, 0.0f, -2.5f, 1.0f }; // Point light
        gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_POSITION, lightpos, 0);
        gl.glEnable(GL10.GL_LIGHT0); // Enable light 0
        gl.glEnable(GL10.GL_LIGHTING);
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // A new context has none of the old textures, so the next onSurfaceChanged rebuilds.
        savedWidth = 0;
        gl.glEnable(GL10.GL_RESCALE_NORMAL);
        gl.glShadeModel(GL10.GL_SMOOTH); // Enable Smooth Shading
        gl.glClearDepthf(1.0f); // Depth Buffer Setup
        gl.glEnable(GL10.GL_DEPTH_TEST); // Enables Depth Testing
        gl.glDepthFunc(GL10.GL_LEQUAL);
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST); // best perspective correction

        // add star field fog
        float[] fogColor = { 0.0f, 0.0f, 0.0f, 1.0f };
        // Squared-exponential fog fades toward black with distance: at depth 9, exp(-(0.075 · 9)²)
        // ≈ 0.63 of the color remains. Start and end apply only to linear fog.
        gl.glFogx(GL10.GL_FOG_MODE, GL10.GL_EXP2);
        gl.glFogfv(GL10.GL_FOG_COLOR, fogColor, 0);
        gl.glFogf(GL10.GL_FOG_DENSITY, 0.075f);
        gl.glHint(GL10.GL_FOG_HINT, GL10.GL_NICEST);
        gl.glFogf(GL10.GL_FOG_START, -3);
        gl.glFogf(GL10.GL_FOG_END, -10);
        gl.glEnable(GL10.GL_FOG);

        gl.glEnable(GL10.GL_BLEND);
        gl.glEnable(GL10.GL_POINT_SMOOTH);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
    }

    /**
     * Textured square facing the eye at z -9 with half-size r from init; draw binds textures[0],
     * so init must have filled it.
     */
    class Background {
        private FloatBuffer planeVertex;
        private FloatBuffer textureVertex;
        private float r;

        Background(float r) {
            this.r = r;
            build();
        }

        void draw(GL10 gl) {
            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, planeVertex);
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureVertex);
            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
            gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        }

        void build() {
            // The order bottom-left, top-left, bottom-right, top-right lets a four-vertex strip
            // form both triangles of the square.
            final float coordinates[] = {
                -r, -r, -9.0f,
                -r,  r, -9.0f,
                r,  -r, -9.0f,
                r,   r, -9.0f
            };

            ByteBuffer bbCoords = ByteBuffer.allocateDirect(coordinates.length * 4);
            bbCoords.order(ByteOrder.nativeOrder());
            planeVertex = bbCoords.asFloatBuffer();
            planeVertex.put(coordinates);
            planeVertex.position(0);

            // Top vertices get v 0 because GLUtils uploads the bitmap's top row first, which keeps
            // the image upright.
            final float mappings[] = {
                0.0f, 1.0f,
                0.0f, 0.0f,
                1.0f, 1.0f,
                1.0f, 0.0f
            };
    
            ByteBuffer bbMappings = ByteBuffer.allocateDirect(mappings.length * 4);
            bbMappings.order(ByteOrder.nativeOrder());
            textureVertex = bbMappings.asFloatBuffer();
            textureVertex.put(mappings);
            textureVertex.position(0);
        }
    }

    /**
     * Sphere mesh around (x, y, z) with radius r, built once into three direct buffers and drawn
     * as a single triangle strip.
     */
    class Planet {
        private float x;
        private float y;
        private float z;
        private float r;
        private double segments;

        private FloatBuffer normalVertex;
        private FloatBuffer sphereVertex;
        private FloatBuffer textureVertex;
        /**
         * Vertex count; it starts at 0 and build adds to it, so build runs once per Planet.
         */
        private int points;

        Planet(float x, float y, float z, float r, double segments, int numOfVertices) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.r = r;
            this.segments = segments;

            // Each buffer holds 25000 floats. 50 segments give 25·51·2 = 2550 vertices, 7650 floats.
            // 100 segments would need 30300 and overflow.
            ByteBuffer nbb = ByteBuffer.allocateDirect(100000);
            nbb.order(ByteOrder.nativeOrder());
            normalVertex = nbb.asFloatBuffer();
            ByteBuffer sbb = ByteBuffer.allocateDirect(100000);
            sbb.order(ByteOrder.nativeOrder());
            sphereVertex = sbb.asFloatBuffer();
            ByteBuffer tbb = ByteBuffer.allocateDirect(100000);
            tbb.order(ByteOrder.nativeOrder());
            textureVertex = tbb.asFloatBuffer();

            points = build();
        }

        void draw(GL10 gl) {
            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[1]);
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, sphereVertex);
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureVertex);
            gl.glNormalPointer(GL10.GL_FLOAT, 0, normalVertex);
            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, points);
            gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
        }

        int build() {
            // sphere as triangle strips, one band of latitude per outer step
            for (int j = 0; j < segments/2; j++) {
                // Latitudes run from -π/2 in steps of 2π/segments. Since j < segments/2, the bands
                // reach +π/2.
                double theta1 = j * 2.0 * PI / segments - PI / 2.0;
                // Lower and upper latitude of band j; 50 segments give 25 bands of 7.2° each, from
                // -90° to 90°.
                double theta2 = (j + 1) * 2.0 * PI / segments - PI / 2.0;

                // The loop includes i = segments, so the seam vertex repeats with u 1 and the
                // texture wraps without a gap.
                for (int i = 0; i <= segments; i++) {
                    double theta3 = i * 2.0 * PI / segments;

                    // Unit normal for latitude theta2 and longitude theta3; the position is the
                    // center plus r times it, so the normals need no normalising.
                    float nx = (float) (cos(theta2) * cos(theta3));
                    float ny = (float) sin(theta2);
                    float nz = (float) (cos(theta2) * sin(theta3));
                    normalVertex.put(nx);
                    normalVertex.put(ny);
                    normalVertex.put(nz);

                    float sx = x + r * nx;
                    float sy = y + r * ny;
                    float sz = z + r * nz;
                    sphereVertex.put(sx);
                    sphereVertex.put(sy);
                    sphereVertex.put(sz);

                    // segments is a double, so the division is fractional. With 50 segments and j 0,
                    // v is 0.04 for this vertex and 0 for its pair.
                    textureVertex.put((float) (i / segments));
                    textureVertex.put((float) ((j + 1) * 2 / segments));

                    // Each longitude adds an upper-edge vertex and then a lower-edge one, the
                    // zigzag order a triangle strip needs to fill the band.
                    points++;

                    nx = (float) (cos(theta1) * cos(theta3));
                    ny = (float) sin(theta1);
                    nz = (float) (cos(theta1) * sin(theta3));
                    normalVertex.put(nx);
                    normalVertex.put(ny);
                    normalVertex.put(nz);

                    sx = x + r * nx;
                    sy = y + r * ny;
                    sz = z + r * nz;
                    sphereVertex.put(sx);
                    sphereVertex.put(sy);
                    sphereVertex.put(sz);

                    textureVertex.put((float) (i / segments));
                    textureVertex.put((float) (j * 2 / segments));

                    points++;
                }
            }
            // Rewinds each buffer so GL reads from the first vertex, since the puts left the
            // positions at the end.
            normalVertex.position(0);
            sphereVertex.position(0);
            textureVertex.position(0);

            return points;
        }
    }

    @Override
    public void offsetChanged(float offset) {
        this.offset = offset;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {
        // Any key change requests a full rebuild. GL calls can't be made here, outside the GL
        // thread, so onDrawFrame does the rebuild on the next frame.
        init = true;
    }
}
