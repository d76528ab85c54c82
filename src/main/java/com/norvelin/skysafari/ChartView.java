package com.norvelin.skysafari;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * The sky chart. It draws on a plain Canvas from the state that SkyChart holds: the sky in the
 * colour of the theme (red in night vision), the catalog objects inside the field as dots with
 * names, a mark on the selected object and, when SkyChart shows it, a leader towards it. The sky is
 * drawn in a stereographic projection about the chart centre, in the chart's coordinate system. A
 * drag pans the centre, a pinch changes the field angle within the zoom limits, and a tap selects
 * the nearest object.
 */
public class ChartView extends View {

    /** Zoom limits in degrees. */
    private static final float kZoomMinimum = 1.0f / 60.0f;
    private static final float kZoomMaximum = 180.0f;

    /** Data files drawn: 1 solar system, 2 stars, 4 deep sky, 5 constellations, asterisms and showers. */
    private static final int[] DATA_FILES = { 1, 2, 4, 5 };
    private static final int MAX_OBJECTS_PER_FILE = 5000;
    private static final int PAN_STEPS = 20;
    private static final int PAN_STEP_MILLIS = 25;
    private static final float TAP_RADIUS_DP = 30.0f;

    public interface BitmapBuiltListener {
        void onBitmapBuilt(String bitmapPath, boolean success);
    }

    /**
     * The chart lock (callers change the chart inside synchronized blocks on it) and the queue of
     * work that runs on the UI thread after the next frame. shadersID is kept for the callers that
     * reset it when the view is re-attached; a Canvas needs no shader programs.
     */
    class Renderer {
        int shadersID;
        private final ArrayList<Runnable> runnables = new ArrayList<>();

        void addRunnable(Runnable runnable) {
            synchronized (runnables) {
                runnables.add(runnable);
            }
            postInvalidate();
        }

        private void runAfterFrame() {
            synchronized (runnables) {
                for (Runnable r : runnables)
                    post(r);
                runnables.clear();
            }
        }
    }

    /** One object drawn in the current frame, kept for tap selection. */
    private static class ChartObject {
        SkyObjectID id;
        char type;
        float x, y;
    }

    final Renderer renderer = new Renderer();
    Settings settings;
    boolean panTimerRunning;

    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ArrayList<ChartObject> drawnObjects = new ArrayList<>();
    private final MutableDouble lonOut = new MutableDouble();
    private final MutableDouble latOut = new MutableDouble();
    private final float[] point = new float[2];

    // projection, updated at the start of each frame and each gesture
    private double centerLon, centerLat, sinCenterLat, cosCenterLat, pixelsPerUnit;
    private float centerX, centerY, xSign, ySign;

    // pan animation
    private final Handler panHandler = new Handler(Looper.getMainLooper());
    private final double[] panFrom = new double[3];
    private final double[] panTo = new double[3];
    private int panStep;
    private boolean panToTelescope;
    private final Runnable panTask = new Runnable() {
        @Override
        public void run() {
            panStep++;
            double t = Math.min(1.0, (double) panStep / PAN_STEPS);
            t = t * t * (3.0 - 2.0 * t);
            setCenterFromVector((1.0 - t) * panFrom[0] + t * panTo[0],
                    (1.0 - t) * panFrom[1] + t * panTo[1],
                    (1.0 - t) * panFrom[2] + t * panTo[2]);
            if (panStep >= PAN_STEPS)
                finishPan();
            else
                panHandler.postDelayed(this, PAN_STEP_MILLIS);
        }
    };

    // frame rate
    private long fpsStartMillis;
    private int fpsFrames;

    public ChartView(Context context) {
        super(context);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(1.5f * getScaleFactor());
        textPaint.setTextSize(12.0f * getScaleFactor());
        setFocusable(true);
        setFocusableInTouchMode(true);

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (scaleDetector.isInProgress())
                    return false;
                pan(distanceX, distanceY);
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                selectNearestObject(e.getX(), e.getY());
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom(detector.getScaleFactor());
                return true;
            }
        });
    }

    private SkySafariActivity skySafari() {
        return (SkySafariActivity) getContext();
    }

    public float getScaleFactor() {
        return getResources().getDisplayMetrics().density;
    }

    public float getkZoomMinimum() {
        return kZoomMinimum;
    }

    public float getkZoomMaximum() {
        return kZoomMaximum;
    }

    public boolean isDoingLiveAdjust() {
        return skySafari().doingLiveAdjust;
    }

    /** Asks for a redraw; may be called from any thread. */
    public void setNeedsDisplay() {
        postInvalidate();
    }

    public void onPause() {
        stopPanToSelectedObject(false);
    }

    public void onResume() {
        setNeedsDisplay();
    }

    public void onDestroy() {
        stopPanToSelectedObject(false);
        synchronized (renderer.runnables) {
            renderer.runnables.clear();
        }
    }

    /** The chart's width and height angles follow the view's size. */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        synchronized (renderer) {
            SkyChart.viewWidth = w;
            SkyChart.viewHeight = h;
        }
    }

    //------------------------------------------------------------
    // Projection
    //------------------------------------------------------------

    /**
     * Takes the centre, the width angle and the coordinate system from SkyChart. The width angle
     * spans the view's width; both axes use the same scale. Horizon coordinates grow to the
     * right (azimuth), the others to the left (east), as seen from inside the sphere.
     */
    private void updateProjection() {
        centerLon = SkyChart.getCenterLongitude();
        centerLat = SkyChart.getCenterLatitude();
        sinCenterLat = Math.sin(centerLat);
        cosCenterLat = Math.cos(centerLat);
        double widthAngle = SkyChart.getWidthAngle();
        if (!(widthAngle > 0.0))
            widthAngle = SkyChart.getFieldAngle();
        widthAngle = Math.min(widthAngle, AstroLib.DEG_TO_RAD(340.0));
        centerX = getWidth() / 2.0f;
        centerY = getHeight() / 2.0f;
        pixelsPerUnit = centerX / (2.0 * Math.tan(widthAngle / 4.0));
        xSign = SkyChart.getCoordinates() == 2 ? 1.0f : -1.0f;
        ySign = 1.0f;
        if (SkyChart.getHorizontalFlip())
            xSign = -xSign;
        if (SkyChart.getVerticalFlip())
            ySign = -ySign;
    }

    /** Projects lon/lat (radians) into point; false when it lies too far behind the viewer. */
    private boolean project(double lon, double lat, float[] out) {
        double sinLat = Math.sin(lat), cosLat = Math.cos(lat);
        double dLon = lon - centerLon;
        double cosC = sinCenterLat * sinLat + cosCenterLat * cosLat * Math.cos(dLon);
        if (cosC < -0.9)
            return false;
        double k = 2.0 / (1.0 + cosC);
        double x = k * cosLat * Math.sin(dLon);
        double y = k * (cosCenterLat * sinLat - sinCenterLat * cosLat * Math.cos(dLon));
        out[0] = (float) (centerX + xSign * x * pixelsPerUnit);
        out[1] = (float) (centerY - ySign * y * pixelsPerUnit);
        return true;
    }

    /** Inverse of project: the lon/lat under a screen point. */
    private void unproject(float sx, float sy, MutableDouble lon, MutableDouble lat) {
        double x = (sx - centerX) / (xSign * pixelsPerUnit);
        double y = -(sy - centerY) / (ySign * pixelsPerUnit);
        double rho = Math.hypot(x, y);
        if (rho == 0.0) {
            lon.value = centerLon;
            lat.value = centerLat;
            return;
        }
        double c = 2.0 * Math.atan(rho / 2.0);
        double sinC = Math.sin(c), cosC = Math.cos(c);
        lat.value = Math.asin(Math.max(-1.0, Math.min(1.0, cosC * sinCenterLat + y * sinC * cosCenterLat / rho)));
        lon.value = AstroLib.Mod2Pi(centerLon + Math.atan2(x * sinC, rho * cosCenterLat * cosC - y * sinCenterLat * sinC));
    }

    /** Position of an object in the chart's coordinate system, into lon/lat. */
    private boolean objectPosition(long objPtr, MutableDouble lon, MutableDouble lat) {
        SkyChart.computeObjectEphemeris(objPtr);
        return SkyChart.getObjectCoordinates(objPtr, SkyChart.getCoordinates(), lon, lat);
    }

    //------------------------------------------------------------
    // Drawing
    //------------------------------------------------------------

    @Override
    protected void onDraw(Canvas canvas) {
        synchronized (renderer) {
            drawChart(canvas);
        }
        countFrame();
        renderer.runAfterFrame();
    }

    private void drawChart(Canvas canvas) {
        boolean nightVision = SkySafariActivity.isNightVision();
        int style = settings != null ? settings.getColorStyle() : 0;
        if (nightVision)
            canvas.drawColor(0xFF1A0000);
        else if (style == Settings.kOnyxAppTheme)
            canvas.drawColor(Color.BLACK);
        else if (style == Settings.kClassicAppTheme)
            canvas.drawColor(0xFF000B24);
        else
            canvas.drawColor(0xFF0B1A3A);
        if (getWidth() == 0 || getHeight() == 0)
            return;
        updateProjection();

        float scale = getScaleFactor();
        float margin = 40.0f * scale;
        boolean starLabels = SkyChart.getDrawStarLabels();
        boolean deepSky = SkyChart.getDrawDeepSkyObjects();
        boolean constellationLabels = SkyChart.getDrawConstellationLabels();
        boolean asterismLabels = SkyChart.getDrawAsterismLabels();
        int constellationAlpha = (int) (255 * Math.max(0.2f, Math.min(1.0f, SkyChart.getConstellationIntensity())));
        long chartPtr = SkyChart.getCSkyChartPtr();

        drawnObjects.clear();
        SkyDatabase.clearAllFilters();
        SkyObjectID[] ids = new SkyObjectID[MAX_OBJECTS_PER_FILE];
        for (int file : DATA_FILES) {
            int count = SkyChart.findSkyObjectsInDataFile(file, ids, MAX_OBJECTS_PER_FILE);
            for (int i = 0; i < count; i++) {
                SkyObject object = SkyDatabase.getSkyObject(ids[i]);
                if (object == null || !objectPosition(object.cSkyObjectPtr, lonOut, latOut)
                        || !project(lonOut.value, latOut.value, point))
                    continue;
                float x = point[0], y = point[1];
                if (x < -margin || y < -margin || x > getWidth() + margin || y > getHeight() + margin)
                    continue;
                char type = object.getType(object.cSkyObjectPtr);
                boolean isDeepSky = type >= SkyObject.TYPE_DEEP_STAR && type <= SkyObject.TYPE_BLACK_HOLE;
                boolean isLabelOnly = type == SkyObject.TYPE_CONSTELLATION || type == SkyObject.TYPE_ASTERISM
                        || type == SkyObject.TYPE_METEOR_SHOWER;
                if (isDeepSky && !deepSky)
                    continue;
                if (type == SkyObject.TYPE_CONSTELLATION && !constellationLabels)
                    continue;
                if (type == SkyObject.TYPE_ASTERISM && !asterismLabels)
                    continue;

                ChartObject drawn = new ChartObject();
                drawn.id = ids[i];
                drawn.type = type;
                drawn.x = x;
                drawn.y = y;
                drawnObjects.add(drawn);

                int color;
                float radius;
                boolean showName = true;
                if (type >= SkyObject.TYPE_PLANET && type <= SkyObject.TYPE_SATELLITE) {
                    color = 0xFFFFE080;
                    radius = (SkyObjectID.isSunSkyObjectID(ids[i]) || SkyObjectID.isMoonSkyObjectID(ids[i]) ? 7.0f : 4.0f) * scale;
                } else if (isDeepSky) {
                    color = 0xFF80E0A0;
                    radius = 4.0f * scale;
                } else if (isLabelOnly) {
                    color = type == SkyObject.TYPE_CONSTELLATION
                            ? (0x6080C0 | (constellationAlpha << 24)) : 0xFF8090B0;
                    radius = 0.0f;
                } else {
                    color = Color.WHITE;
                    radius = 2.5f * scale;
                    showName = starLabels;
                }
                if (nightVision)
                    color = (color & 0xFF000000) | (isLabelOnly ? 0xA02020 : 0xFF3030);

                if (radius > 0.0f) {
                    if (isDeepSky) {
                        strokePaint.setColor(color);
                        canvas.drawCircle(x, y, radius, strokePaint);
                    } else {
                        fillPaint.setColor(color);
                        canvas.drawCircle(x, y, radius, fillPaint);
                    }
                }
                if (showName) {
                    String name = SkyObject.nameForObject(chartPtr, ids[i], SkyObject.kObjectNameStyleCommonThenCatalog);
                    if (name != null && name.length() > 0) {
                        textPaint.setColor(color);
                        textPaint.setTextAlign(isLabelOnly ? Paint.Align.CENTER : Paint.Align.LEFT);
                        canvas.drawText(name, x + radius + 3.0f * scale, y + (isLabelOnly ? 0.0f : textPaint.getTextSize() / 3.0f), textPaint);
                    }
                }
            }
        }

        // selection mark: a ring with four ticks
        SkyObject selected = SkyChart.getSelectedObject();
        if (selected != null && objectPosition(selected.cSkyObjectPtr, lonOut, latOut)
                && project(lonOut.value, latOut.value, point)) {
            float r = 14.0f * scale, tick = 6.0f * scale;
            strokePaint.setColor(nightVision ? 0xFFFF6060 : 0xFFFF8040);
            canvas.drawCircle(point[0], point[1], r, strokePaint);
            canvas.drawLine(point[0] - r - tick, point[1], point[0] - r, point[1], strokePaint);
            canvas.drawLine(point[0] + r, point[1], point[0] + r + tick, point[1], strokePaint);
            canvas.drawLine(point[0], point[1] - r - tick, point[0], point[1] - r, strokePaint);
            canvas.drawLine(point[0], point[1] + r, point[0], point[1] + r + tick, strokePaint);
        }

        // the leader of compass mode's Locate: a line from the centre towards the selected object
        if (selected != null && SkyChart.getShowSelectedObjectLeader()
                && objectPosition(selected.cSkyObjectPtr, lonOut, latOut)) {
            double dLon = lonOut.value - centerLon, cosLat = Math.cos(latOut.value);
            float dx = (float) (xSign * cosLat * Math.sin(dLon));
            float dy = (float) (-ySign * (cosCenterLat * Math.sin(latOut.value) - sinCenterLat * cosLat * Math.cos(dLon)));
            float length = (float) Math.hypot(dx, dy), reach = 0.8f * Math.min(centerX, centerY);
            if (project(lonOut.value, latOut.value, point))
                reach = Math.min(reach, (float) Math.hypot(point[0] - centerX, point[1] - centerY));
            if (length > 0.0f)
                canvas.drawLine(centerX, centerY, centerX + dx / length * reach, centerY + dy / length * reach, strokePaint);
        }
    }

    /** Reports the frame rate to the activity about once a second while the FPS label shows. */
    private void countFrame() {
        long now = System.currentTimeMillis();
        fpsFrames++;
        if (fpsStartMillis == 0) {
            fpsStartMillis = now;
        } else if (now - fpsStartMillis >= 1000) {
            final float fps = fpsFrames * 1000.0f / (now - fpsStartMillis);
            fpsFrames = 0;
            fpsStartMillis = now;
            if (settings != null && settings.isShowFPS()) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        skySafari().updateFPS(fps);
                    }
                });
            }
        }
    }

    /**
     * Draws the chart into a PNG in the cache folder and reports it as a content URI of
     * CachedFileProvider, so that a share intent can hand it to another app.
     */
    public void buildBitmapCache(final BitmapBuiltListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                String path = null;
                boolean success = false;
                if (getWidth() > 0 && getHeight() > 0) {
                    Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                    draw(new Canvas(bitmap));
                    File file = new File(getContext().getCacheDir(), "SkyChart.png");
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        success = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        path = "content://" + CachedFileProvider.AUTHORITY + "/" + file.getName();
                    } catch (Exception e) {
                        success = false;
                    }
                    bitmap.recycle();
                }
                listener.onBitmapBuilt(path, success);
            }
        });
    }

    //------------------------------------------------------------
    // Touch
    //------------------------------------------------------------

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    /** Moves the centre so that the sky follows the finger. */
    private void pan(float distanceX, float distanceY) {
        stopPanToSelectedObject(false);
        synchronized (renderer) {
            updateProjection();
            unproject(centerX + distanceX, centerY + distanceY, lonOut, latOut);
            SkyChart.setSelectedObjectLocked(false);
            SkyChart.setTelescopeLocked(false);
            SkyChart.setChartCenter(lonOut.value, latOut.value);
        }
        skySafari().centerCoordsChanged();
        setNeedsDisplay();
    }

    private void zoom(float scaleFactor) {
        synchronized (renderer) {
            double fov = SkyChart.getFieldAngle() / scaleFactor;
            fov = Math.max(AstroLib.DEG_TO_RAD(kZoomMinimum), Math.min(AstroLib.DEG_TO_RAD(kZoomMaximum), fov));
            SkyChart.setFieldAngle(fov);
        }
        skySafari().fovChanged();
        setNeedsDisplay();
    }

    /**
     * Selects the object drawn nearest to the tap, within a finger's reach. Constellations and
     * asterisms count only when SkyChart allows selecting them.
     */
    private void selectNearestObject(float x, float y) {
        boolean selectConstellations = SkyChart.getSelectConstellations();
        float best = TAP_RADIUS_DP * getScaleFactor();
        ChartObject nearest = null;
        for (ChartObject object : drawnObjects) {
            if (!selectConstellations
                    && (object.type == SkyObject.TYPE_CONSTELLATION || object.type == SkyObject.TYPE_ASTERISM))
                continue;
            float d = (float) Math.hypot(object.x - x, object.y - y);
            if (d < best) {
                best = d;
                nearest = object;
            }
        }
        if (nearest == null)
            return;
        synchronized (renderer) {
            SkyChart.setSelectedObject(nearest.id);
        }
        Settings.updateSelectedObjectInDefaults();
        SkySafariActivity skySafari = skySafari();
        Utility.playSound(skySafari, SkySafariActivity.SELECT_OBJECT_SND, 1.0f, settings);
        skySafari.updateSelectedObject();
        skySafari.showStatusObjectInfo(true);
        setNeedsDisplay();
    }

    //------------------------------------------------------------
    // Pans
    //------------------------------------------------------------

    /**
     * Brings the selected object to the centre and locks the chart on it. homeObjectID is the
     * object to view from: null leaves orbit mode (back to Earth, where the view saved on entry
     * is restored); another home object than the present one becomes the new home.
     */
    public void startPanToSelectedObject(SkyObjectID homeObjectID, boolean animate) {
        stopPanToSelectedObject(false);
        if (homeObjectID == null) {
            if (SkyChart.inOrbitMode())
                skySafari().transitionOrbitMode(false);
            setNeedsDisplay();
            return;
        }
        synchronized (renderer) {
            if (!homeObjectID.equals(SkyChart.getHomeObjectID()))
                SkyChart.setHomeObjectID(homeObjectID);
            SkyObject selected = SkyChart.getSelectedObject();
            if (selected == null || !objectPosition(selected.cSkyObjectPtr, lonOut, latOut))
                return;
        }
        startPan(lonOut.value, latOut.value, animate, false);
    }

    public void stopPanToSelectedObject(boolean finish) {
        if (!panTimerRunning)
            return;
        panHandler.removeCallbacks(panTask);
        if (finish) {
            setCenterFromVector(panTo[0], panTo[1], panTo[2]);
            finishPan();
        } else {
            panTimerRunning = false;
        }
    }

    /** Brings the telescope marker to the centre and locks the chart on the telescope. */
    public void startPanToTelescope() {
        stopPanToSelectedObject(false);
        synchronized (renderer) {
            SkyChart.convertCoordinates(0, SkyChart.getCoordinates(), SkyChart.getTelescopeRA(), SkyChart.getTelescopeDec(), lonOut, latOut);
        }
        startPan(lonOut.value, latOut.value, settings != null && settings.isShowAnimation(), true);
    }

    private void startPan(double lon, double lat, boolean animate, boolean toTelescope) {
        double fromLon, fromLat;
        synchronized (renderer) {
            // Unlocked while moving, so that the centre follows the pan; finishPan locks again.
            SkyChart.setSelectedObjectLocked(false);
            SkyChart.setTelescopeLocked(false);
            fromLon = SkyChart.getCenterLongitude();
            fromLat = SkyChart.getCenterLatitude();
        }
        toVector(fromLon, fromLat, panFrom);
        toVector(lon, lat, panTo);
        panToTelescope = toTelescope;
        panTimerRunning = true;
        double dot = panFrom[0] * panTo[0] + panFrom[1] * panTo[1] + panFrom[2] * panTo[2];
        // Opposite points have no single path between them, so those jump at once.
        if (animate && dot > -0.99) {
            panStep = 0;
            panHandler.postDelayed(panTask, PAN_STEP_MILLIS);
        } else {
            setCenterFromVector(panTo[0], panTo[1], panTo[2]);
            finishPan();
        }
    }

    private void finishPan() {
        panTimerRunning = false;
        synchronized (renderer) {
            if (panToTelescope)
                SkyChart.setTelescopeLocked(true);
            else
                SkyChart.setSelectedObjectLocked(true);
        }
        skySafari().centerCoordsChanged();
        setNeedsDisplay();
    }

    private static void toVector(double lon, double lat, double[] v) {
        v[0] = Math.cos(lat) * Math.cos(lon);
        v[1] = Math.cos(lat) * Math.sin(lon);
        v[2] = Math.sin(lat);
    }

    private void setCenterFromVector(double x, double y, double z) {
        synchronized (renderer) {
            SkyChart.setChartCenter(AstroLib.Mod2Pi(Math.atan2(y, x)), Math.atan2(z, Math.hypot(x, y)));
        }
        skySafari().centerCoordsChanged();
        setNeedsDisplay();
    }
}
