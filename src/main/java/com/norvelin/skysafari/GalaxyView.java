/*
 * Draws a zoomable, pannable map of the galaxy from a face-on or edge-on bitmap, with the sun,
 * optional arm names and constellation sectors, and the selected or highlighted sky objects placed
 * by distance and galactic direction. Positions are kept in light years: galacticCenterOffsetX/Y
 * shift the scene, fieldWidth is the span across the view width, and
 * screenCoordsForLocationFromSun turns sun-centred light years into pixels. onDraw draws the
 * image, labels, sun and objects in that order, and processObject records where the selected
 * object fell for centring and zoom hints. Pan and zoom gestures copy their result to otherView,
 * so otherView and galaxyViewFragment must be assigned before the view is drawn or touched.
 */
package com.norvelin.skysafari;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public
class GalaxyView
        extends View
{
	/**
	 * Operation codes for processObject: hit testing against tapPoint or drawing onto the canvas.
	 */
	private static int						OBJECT_HIT_TEST							= 1;
	private static int						OBJECT_DRAW								= 0;
	/**
	 * Pixel width the arm label points in init are measured against, whatever size the bitmap is
	 * decoded at.
	 */
	private static float					NATIVE_IMAGE_WIDTH						= 2800;
	/**
	 * Light years spanned by the full width of the galaxy image; onDraw turns it into imageScale.
	 */
	private static int						IMAGE_WIDTH_IN_LIGHT_YEARS				= 137037;
	/**
	 * The sun sits this many light years to the left of the galactic centre (x = -26000 in
	 * screenCoordsForLocationFromSun).
	 */
	private static int						SUN_DIST_FROM_GC_IN_LIGHT_YEARS			= 26 * 1000;
	/**
	 * Used only in the edge-on orientation, where it moves the sun 67 light years up from the
	 * galactic plane.
	 */
	private static int						SUN_DIST_ABOVE_PLANE					= 67;
	/**
	 * Marker radii in unscaled pixels; every use multiplies them by screenScaleFactor.
	 */
	private static int						DSO_RADIUS_IN_PIXELS					= 5;
	private static int						STAR_RADIUS_IN_PIXELS					= 3;
	
	/**
	 * Values for orientation; any value other than FACE_ON is drawn as the edge-on view.
	 */
	static int								FACE_ON									= 1;
	static int								EDGE_ON									= 2;
	private static int						PLN_NEB_COLOR							= 0xFFBFFFBF;
	private static int						BRT_NEB_COLOR							= 0XFFBFFFBF;
	private static int						GLOB_COLOR								= 0XFFFFCC33;
	private static int						ORANGE									= 0xFFFFA500;
	private static int						TEXT_COLOR								= 0xFFEEEEEE;
	
	private int								orientation;
	/**
	 * Offsets of the scene in light years; at 0,0 the galactic centre lies at the view centre.
	 */
	float									galacticCenterOffsetX, galacticCenterOffsetY;
	private Bitmap							galaxyImageBitmap;
	/**
	 * Light years across the view width; lightYearsPerPixel divides it by the view width in
	 * pixels.
	 */
	float									fieldWidth;
	/**
	 * Screen rectangle of the last drawn bitmap, which drawArmLabels positions its text against.
	 */
	private Rect							imageRect;
	private float							imageScale;
	private Paint							fillPaint;
	private Paint							strokePaint;
	private Paint							tintedPaint;
	private GestureDetector					gestureDetector;
	private ScaleGestureDetector			scaleDetector;
	private boolean							doingScale;
	/**
	 * Sun-relative light-year position of the selected object from the last draw, or infinity if
	 * it was not drawn.
	 */
	private float							selectedObjectSunOffsetX, selectedObjectSunOffsetY;
	/**
	 * Last touch-down position, kept for the single-tap hit test.
	 */
	private PointF							tapPoint;
	private PointF orionArmPt, outerArmPt, normaArmPt, scutumArmPt, perseusArmPt, sagittariusArmPt;
	private float							screenScaleFactor;
	GalaxyViewFragment						galaxyViewFragment;
	/**
	 * When true, every highlighted object is drawn and tappable; otherwise only the selected
	 * object is drawn.
	 */
	boolean									showHighlightedList;
	/**
	 * Set on each draw of the selected object: zoom-out when it falls outside the central 80% of
	 * the view, zoom-in when it lies inside the central 40%.
	 */
	boolean									selectedObjectNeedsZoomIn, selectedObjectNeedsZoomOut;
	/**
	 * Companion view that receives the same offsets and field width on every pan and zoom, so both
	 * views stay in step.
	 */
	GalaxyView								otherView;
	
	public
			GalaxyView(Context context)
	{
		
		super(context);
		// Each constructor ends in init, which needs SkySafariActivity.currentInstance and its
		// chartView to exist already.
		init();
	}
	
	public
			void centerOnGalaxy()
	{
		
		// Zero offsets put the galactic centre, and with it the centred bitmap, in the middle of
		// the view.
		galacticCenterOffsetX = 0;
		galacticCenterOffsetY = 0;
		invalidate();
	}
	
	public
			void centerOnSelectedObject()
	{
		
		// Infinity marks that the last draw did not place the selected object, so there is nothing
		// to centre on.
		if (Float.isInfinite(selectedObjectSunOffsetX) == false
				&& Float.isInfinite(selectedObjectSunOffsetY) == false)
		{
			
			if (orientation == FACE_ON)
			{
				// Solving screenCoordsForLocationFromSun for the view centre: offset - 26000 + x =
				// 0 gives 26000 - x, so an object at x = 3000 needs offset 23000.
				galacticCenterOffsetX = SUN_DIST_FROM_GC_IN_LIGHT_YEARS - selectedObjectSunOffsetX;
				galacticCenterOffsetY = -selectedObjectSunOffsetY;
			} else
			{
				galacticCenterOffsetX = SUN_DIST_FROM_GC_IN_LIGHT_YEARS - selectedObjectSunOffsetX;
				// The edge-on sun y is -67, so the object is centred when the offset is 67 - y.
				galacticCenterOffsetY = SUN_DIST_ABOVE_PLANE - selectedObjectSunOffsetY;
			}
			invalidate();
		}
	}
	
	public
			void centerOnSun()
	{
		
		if (orientation == FACE_ON)
		{
			// 26000 cancels the sun's x of -26000, putting the sun at the view centre.
			galacticCenterOffsetX = SUN_DIST_FROM_GC_IN_LIGHT_YEARS;
			galacticCenterOffsetY = 0;
		} else
		{
			galacticCenterOffsetX = SUN_DIST_FROM_GC_IN_LIGHT_YEARS;
			galacticCenterOffsetY = SUN_DIST_ABOVE_PLANE;
		}
		invalidate();
	}
	
	private
			void drawArmLabels(Canvas canvas)
	{
		
		fillPaint.setColor(SkySafariActivity.isNightVision() ? Color.RED : Color.YELLOW);
		// Arm points are in 2800-pixel native coordinates, so the scale adds the decoded-to-native
		// width ratio: a 1400-pixel bitmap at imageScale 0.5 gives 0.25, putting the Orion point
		// 222.5, 322.5 pixels from imageRect's corner.
		float scale = imageScale * (galaxyImageBitmap.getWidth() / NATIVE_IMAGE_WIDTH);
		// Relies on drawGalaxyImage having set imageRect earlier in the same draw.
		canvas.drawText(getContext().getString(R.string.galaxyview_outerarm), imageRect.left
				+ outerArmPt.x * scale, imageRect.top + outerArmPt.y * scale, fillPaint);
		canvas.drawText(getContext().getString(R.string.galaxyview_perseusarm), imageRect.left
				+ perseusArmPt.x * scale, imageRect.top + perseusArmPt.y * scale, fillPaint);
		canvas.drawText(getContext().getString(R.string.galaxyview_orionspur), imageRect.left
				+ orionArmPt.x * scale, imageRect.top + orionArmPt.y * scale, fillPaint);
		canvas.drawText(getContext().getString(R.string.galaxyview_sagittariusarm), imageRect.left
				+ sagittariusArmPt.x * scale, imageRect.top + sagittariusArmPt.y * scale, fillPaint);
		canvas.drawText(getContext().getString(R.string.galaxyview_scutumcentaurusarm),
				imageRect.left + scutumArmPt.x * scale, imageRect.top + scutumArmPt.y * scale,
				fillPaint);
		canvas.drawText(getContext().getString(R.string.galaxyview_normaarm), imageRect.left
				+ normaArmPt.x * scale, imageRect.top + normaArmPt.y * scale, fillPaint);
	}
	
	private
			void drawGalaxyImage(Canvas canvas)
	{
		
		float canvasWidth = getWidth();
		float canvasHeight = getHeight();
		if (galaxyImageBitmap != null)
		{
			int imageWidth = galaxyImageBitmap.getWidth();
			int imageHeight = galaxyImageBitmap.getHeight();
			// Bitmap size in screen pixels; imageScale is screen pixels per bitmap pixel.
			float scaledImageWidth = imageWidth * imageScale;
			float scaledImageHeight = imageHeight * imageScale;
			// Centre the scaled image in the view, then shift it by the light-year offset
			// converted to pixels, matching the shift used for objects.
			float xOffset = (canvasWidth - scaledImageWidth) / 2 + galacticCenterOffsetX
					/ lightYearsPerPixel();
			float yOffset = (canvasHeight - scaledImageHeight) / 2 + galacticCenterOffsetY
					/ lightYearsPerPixel();
			Rect src = new Rect(0, 0, imageWidth, imageHeight);
			imageRect = new Rect((int) xOffset, (int) yOffset, (int) (xOffset + scaledImageWidth),
					(int) (yOffset + scaledImageHeight));
			canvas.drawBitmap(galaxyImageBitmap, src, imageRect, tintedPaint);
		}
	}
	
	private
			void drawSectors(Canvas canvas)
	{
		
		// Sectors exist only in the face-on plane, so the edge-on view skips them.
		if (orientation == FACE_ON && galaxyViewFragment.showSectors)
		{
			
			fillPaint.setColor(SkySafariActivity.isNightVision() ? Color.RED : Color.YELLOW);
			strokePaint.setColor(SkySafariActivity.isNightVision() ? Color.RED : Color.YELLOW);
			PointF sunPt = screenCoordsForLocationFromSun(0, 0);
			// Moving the origin to the sun makes every sector line and label radiate from the sun;
			// the translation is undone at the end so later drawing keeps view coordinates.
			canvas.translate(sunPt.x, sunPt.y);
			// Boundary angles run counterclockwise from 0 at the sun's right (-3, 15, 28 … 340.7),
			// each pair of neighbours bracketing one labelled sector.
			drawSectorLine(canvas, -3);
			drawSectorLabel(canvas, -3, 15, getContext().getString(R.string.sagittarius), false);
			drawSectorLine(canvas, 15);
			drawSectorLabel(canvas, 15, 28, getContext().getString(R.string.scutum), false);
			drawSectorLine(canvas, 28);
			drawSectorLabel(canvas, 28, 59, getContext().getString(R.string.aquila), false);
			drawSectorLine(canvas, 59);
			drawSectorLabel(canvas, 59, 98, getContext().getString(R.string.cygnus), false);
			drawSectorLine(canvas, 98);
			// Sectors whose midpoint falls on the left side of the sun pass true so their labels
			// are flipped and stay readable.
			drawSectorLabel(canvas, 98, 114.8f, getContext().getString(R.string.cepheus), true);
			drawSectorLine(canvas, 114.8f);
			drawSectorLabel(canvas, 114.8f, 140, getContext().getString(R.string.cassiopeia), true);
			drawSectorLine(canvas, 140);
			drawSectorLabel(canvas, 140, 160, getContext().getString(R.string.perseus), true);
			drawSectorLine(canvas, 160);
			drawSectorLabel(canvas, 160, 180, getContext().getString(R.string.auriga), true);
			drawSectorLine(canvas, 180);
			drawSectorLabel(canvas, 180, 203, getContext().getString(R.string.oriongemeni), true);
			drawSectorLine(canvas, 203);
			drawSectorLabel(canvas, 203, 223.4f, getContext().getString(R.string.monoceros), true);
			drawSectorLine(canvas, 223.4f);
			drawSectorLabel(canvas, 223.4f, 240.7f, getContext().getString(R.string.canismajor),
					true);
			drawSectorLine(canvas, 240.7f);
			drawSectorLabel(canvas, 240.7f, 261.3f, getContext().getString(R.string.puppis), true);
			drawSectorLine(canvas, 261.3f);
			drawSectorLabel(canvas, 261.3f, 287, getContext().getString(R.string.vela), false);
			drawSectorLine(canvas, 287);
			drawSectorLabel(canvas, 287, 317, getContext().getString(R.string.centaurus_crux),
					false);
			drawSectorLine(canvas, 317);
			drawSectorLabel(canvas, 317, 340.7f, getContext().getString(R.string.norma_circinius),
					false);
			drawSectorLine(canvas, 340.7f);
			drawSectorLabel(canvas, 340.7f, 360, getContext().getString(R.string.scorpius), false);
			canvas.translate(-sunPt.x, -sunPt.y);
		}
	}
	
	private
			void drawSectorLabel(Canvas canvas,
			                     float fromDegrees,
			                     float toDegrees,
			                     String label,
			                     boolean inverseRotation)
	{
		
		// Label goes along the sector's middle direction; for 98 to 114.8 that is 106.4, plus 180
		// for a flipped label gives 286.4.
		float averageAngle = (fromDegrees + toDegrees) / 2;
		if (inverseRotation)
			averageAngle += 180;
		// Android rotates clockwise with y pointing down, so the negative angle turns
		// counterclockwise on screen, matching drawSectorLine.
		canvas.rotate(-averageAngle);
		Rect r = new Rect();
		fillPaint.getTextBounds(label, 0, label.length(), r);
		// A flipped label points away from the sun, so it is drawn at negative x to end 80 scaled
		// pixels from the sun rather than start there.
		if (inverseRotation)
			canvas.drawText(label, -(r.width() + 80 * screenScaleFactor), r.height() / 2, fillPaint);
		else
			canvas.drawText(label, 80 * screenScaleFactor, r.height() / 2, fillPaint);
		// Rotating back restores the sun-centred canvas for the next line or label.
		canvas.rotate(averageAngle);
	}
	
	private
			void drawSectorLine(Canvas canvas, float angle)
	{
		
		canvas.rotate(-angle);
		// A 100000-pixel line reaches past any view edge, so each boundary looks unbounded.
		canvas.drawLine(0, 0, 100 * 1000, 0, strokePaint);
		canvas.rotate(angle);
	}
	
	private
			void drawSun(Canvas canvas)
	{
		
		// sun position
		PointF sunPt = screenCoordsForLocationFromSun(0, 0);
		// The sun uses the star radius: 3 pixels times screenScaleFactor.
		float radius = STAR_RADIUS_IN_PIXELS * screenScaleFactor;
		
		RectF r = new RectF(sunPt.x - radius, sunPt.y - radius, sunPt.x + radius, sunPt.y + radius);
		fillPaint.setColor(SkySafariActivity.isNightVision() ? Color.RED : ORANGE);
		canvas.drawOval(r, fillPaint);
		// Black outline drawn over the fill so the marker stands out against the bright image.
		strokePaint.setColor(Color.BLACK);
		canvas.drawOval(r, strokePaint);
		fillPaint.setColor(SkySafariActivity.isNightVision() ? Color.RED : Color.WHITE);
		canvas.drawText(getContext().getString(R.string.generic_sun),
				sunPt.x + 2 * screenScaleFactor, sunPt.y - 6 * screenScaleFactor, fillPaint);
	}
	
	public
			int getFieldWidth()
	{
		
		// Truncates the light-year width to a whole number.
		return (int) fieldWidth;
	}
	
	public
			GalaxyView(Context context, AttributeSet attrs)
	{
		
		super(context, attrs);
		init();
	}
	
	public
			GalaxyView(Context context, AttributeSet attrs, int defStyle)
	{
		
		super(context, attrs, defStyle);
		init();
	}
	
	private
			void init()
	{
		
		// Text size, stroke width and marker sizes all scale with the chart view's factor, read
		// once here.
		this.screenScaleFactor = SkySafariActivity.currentInstance.chartView.getScaleFactor();
		fillPaint = new Paint();
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setTextSize(screenScaleFactor * 16);
		fillPaint.setAntiAlias(true);
		
		strokePaint = new Paint();
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth((screenScaleFactor));
		strokePaint.setAntiAlias(true);
		
		// Label anchor points in the 2800-pixel native image, converted per draw by drawArmLabels.
		outerArmPt = new PointF(780, 840);
		perseusArmPt = new PointF(800, 1120);
		orionArmPt = new PointF(890, 1290);
		normaArmPt = new PointF(1390, 1710);
		sagittariusArmPt = new PointF(920, 1600);
		scutumArmPt = new PointF(1200, 1815);
		// Clickable so the view receives the touch sequence the gesture detectors need.
		this.setClickable(true);
		gestureDetector = new GestureDetector(SkySafariActivity.currentInstance,
				new MyGestureListener());
		scaleDetector = new ScaleGestureDetector(SkySafariActivity.currentInstance,
				new ScaleListener());
		tapPoint = new PointF();
		
		// Night vision is read once; outside it tintedPaint stays null and the bitmap is drawn
		// without a filter.
		if (SkySafariActivity.isNightVision())
		{
			tintedPaint = new Paint();
			// Multiplying by 0xFFFF0000 keeps only the red channel of each pixel, tinting the
			// image red.
			LightingColorFilter lightingColorFilter = new LightingColorFilter(0xFFFF0000, 0x00000001);
			tintedPaint.setColorFilter(lightingColorFilter);
		}
	}
	
	private
			float lightYearsPerPixel()
	{
		
		float viewWidth = getWidth();
		// Before layout the width is 0 and the method returns 0 rather than dividing.
		if (viewWidth != 0)
			return fieldWidth / viewWidth;
		else
			return 0;
	}
	
	@Override
	protected
			void onDraw(Canvas canvas)
	{
		
		// The bitmap is decoded once, sized to the view, and kept, so orientation must be set
		// before the first draw to get the matching image.
		if (galaxyImageBitmap == null)
		{
			int imageResourceID = (orientation == FACE_ON) ? R.drawable.galaxy_face_on
					: R.drawable.galaxy_edge_on;
			galaxyImageBitmap = Utility.decodeSampledBitmapFromResource(getResources(),
					imageResourceID, getWidth(), getHeight());
		}
		// Float division first: a 2800 px bitmap gives 137037 / 2800 = 48.94 ly per bitmap pixel.
		// That is then divided by ly per screen pixel to get screen pixels per bitmap pixel.
		imageScale = (((float) IMAGE_WIDTH_IN_LIGHT_YEARS / galaxyImageBitmap.getWidth()) / lightYearsPerPixel());
		
		// Lower bound on the image scale when zoomed far out.
		if (imageScale < 0.01f)
			imageScale = 0.01f;
		
		drawGalaxyImage(canvas);
		// Arm labels and sectors appear only face-on and once a bitmap pixel is over a tenth of a
		// screen pixel.
		if (imageScale > 0.1 && orientation == FACE_ON)
		{
			if (galaxyViewFragment.labelArms)
				drawArmLabels(canvas);
			if (galaxyViewFragment.showSectors)
				drawSectors(canvas);
		}
		drawSun(canvas);
		// Reset once a draw. They stay finite only if this draw showed the selected object at a
		// finite distance, and centerOnSelectedObject treats infinity as "no position".
		selectedObjectSunOffsetX = Float.POSITIVE_INFINITY;
		selectedObjectSunOffsetY = Float.POSITIVE_INFINITY;
		if (showHighlightedList)
		{
			// The highlighted list is walked from index 0 until getHilitedObject returns null, so
			// later objects draw on top.
			SkyObjectID object = SkyChart.getHilitedObject(0);
			int i = 1;
			while (object != null)
			{
				processObject(object, OBJECT_DRAW, canvas);
				object = SkyChart.getHilitedObject(i );
				i++ ;
				
			}
		} else
			processObject(SkyChart.getSelectedObjectID(), OBJECT_DRAW, canvas);
		
	}
	
	@Override
	public
			boolean onTouchEvent(MotionEvent event)
	{
		
		// The masked action code separates secondary-finger events such as ACTION_POINTER_UP from
		// the pointer index.
		int action = event.getAction();
		int pointerCount = event.getPointerCount();
		int actionCode = action & MotionEvent.ACTION_MASK;
		// A second finger marks a pinch so onScroll ignores the panning that comes with it.
		if (pointerCount > 1)
			doingScale = true;
		// Both detectors see every event: the scale detector for pinches, the gesture detector for
		// taps, double taps and scrolls.
		scaleDetector.onTouchEvent(event);
		boolean retVal = gestureDetector.onTouchEvent(event);
		if (actionCode == MotionEvent.ACTION_POINTER_UP)
			doingScale = false;
		return retVal;
	}
	
	private
			boolean processObject(SkyObjectID objectID, int operation, Canvas canvas)
	{
		
		SkyObject object = SkyDatabase.getSkyObject(objectID);
		if (object != null)
		{
			// Distance is in parsecs; infinite or NaN values fail the check below, and such
			// objects are neither drawn nor hit.
			double distance = object.getDistance(object.cSkyObjectPtr);
			char type = object.getType(object.cSkyObjectPtr);
			
			if (Double.isInfinite(distance) == false && Double.isNaN(distance) == false)
			{
				MutableDouble longitude = new MutableDouble(), latitude = new MutableDouble(), v =
					new MutableDouble();
				// parsecs to light years
				double distanceLY = distance * 3.261563761905889;
				object.getDirection(object.cSkyObjectPtr, longitude, latitude, v);
				// The direction is turned into galactic axes and then into longitude and latitude,
				// used as radians by Math.cos and Math.sin.
				SkyChart.fundamental2Galactic(longitude.value, latitude.value, v.value, longitude,
						latitude, v);
				AstroLib.AAXYZToSpherical(longitude.value, latitude.value, v.value, longitude,
						latitude, v);
				// After negation, longitude 0 maps to +x, toward the galactic centre on the sun's
				// right, and positive longitude or latitude maps to negative y, upward on screen.
				longitude.value = -longitude.value;
				latitude.value = -latitude.value;
				// Distance projected onto the galactic plane; at 1000 pc (3261.6 ly), longitude 0
				// and latitude 0 the object lies 3261.6 ly right of the sun, about 33 pixels at
				// 100 ly per pixel.
				double distXY = distanceLY * Math.cos(latitude.value);
				double distXZ = distXY;
				double x, y;
				if (orientation == FACE_ON)
				{
					x = distXZ * Math.cos(longitude.value);
					y = distXZ * Math.sin(longitude.value);
				} else
				{
					x = distXZ * Math.cos(longitude.value);
					// Edge-on, y is height above or below the plane instead of the in-plane
					// sideways distance.
					y = distanceLY * Math.sin(latitude.value);
				}
				PointF objPt = screenCoordsForLocationFromSun((float) x, (float) y);
				PointF sunPt = screenCoordsForLocationFromSun(0, 0);
				float radius = DSO_RADIUS_IN_PIXELS * screenScaleFactor;
				RectF r = new RectF(objPt.x - radius, objPt.y - radius, objPt.x + radius, objPt.y
								+ radius);
				boolean objectIsSelectedObject = SkyObjectID.skyObjectIDsEqual(SkyChart.getSelectedObjectID(), objectID);
				if (operation == OBJECT_DRAW && objectIsSelectedObject)
				{
					
					// Recorded only when drawing, for centerOnSelectedObject, after onDraw reset
					// them to infinity.
					selectedObjectSunOffsetX = (float) x;
					selectedObjectSunOffsetY = (float) y;
					strokePaint.setColor(SkySafariActivity.isNightVision() ? Color.RED : Color.BLUE);
					RectF r2 = new RectF(r);
					// Negative inset grows the ring 4 scaled pixels beyond the marker on every
					// side.
					r2.inset(-4 * screenScaleFactor, -4 * screenScaleFactor);
					canvas.drawOval(r2, strokePaint);
					RectF viewRect = new RectF(0, 0, getWidth(), getHeight());
					// A sun-to-object line is drawn only when one of them is off screen, showing
					// the direction to the missing one.
					if (viewRect.contains(objPt.x, objPt.y) == false
							|| viewRect.contains(sunPt.x, sunPt.y) == false)
						canvas.drawLine(sunPt.x, sunPt.y, objPt.x, objPt.y, strokePaint);
					String objectName = SkyObject.nameForObject(0, objectID,
							SkyObject.kObjectNameStyleCatalogOnly);
					fillPaint.setColor(SkySafariActivity.isNightVision() ? Color.RED : TEXT_COLOR);
					canvas.drawText(objectName, r2.right, r2.top, fillPaint);
					RectF viewRect2 = new RectF(viewRect);
					// With a 1000 by 800 view the zoom-out box is 100..900 by 80..720 and the
					// zoom-in box 300..700 by 240..560.
					viewRect2.inset(0.1f * viewRect.width(), 0.1f * viewRect.height());
					selectedObjectNeedsZoomOut = viewRect2.contains(objPt.x, objPt.y) == false;
					viewRect2 = new RectF(viewRect);
					viewRect2.inset(0.3f * viewRect.width(), 0.3f * viewRect.height());
					selectedObjectNeedsZoomIn = viewRect2.contains(objPt.x, objPt.y);
				}
				// Stars cover a range of type codes and get a 3-pixel white disc in place of the
				// 5-pixel rectangle r.
				if (type >= SkyObject.TYPE_SINGLE_STAR && type <= SkyObject.TYPE_NON_STAR)
				{
					if (operation == OBJECT_DRAW)
					{
						radius = STAR_RADIUS_IN_PIXELS * screenScaleFactor;
						r.set(objPt.x - radius, objPt.y - radius, objPt.x + radius, objPt.y + radius);
						fillPaint.setColor(SkySafariActivity.isNightVision() ? Color.RED : Color.WHITE);
						canvas.drawOval(r, fillPaint);
						strokePaint.setColor(SkySafariActivity.isNightVision() ? Color.RED : Color.WHITE);
						canvas.drawOval(r, strokePaint);
					}
				} else if (type == SkyObject.TYPE_GLOBULAR_CLUSTER)
				{
					// radius is the same for horizontal and vertical for this
					// one
					if (operation == OBJECT_DRAW)
					{
						// Radius is set again so the crosshair lines span the same 5 scaled pixels
						// as the disc r.
						radius = DSO_RADIUS_IN_PIXELS * screenScaleFactor;
						fillPaint.setColor(SkySafariActivity.isNightVision() ? Color.RED : GLOB_COLOR);
						canvas.drawOval(r, fillPaint);
						strokePaint.setColor(Color.DKGRAY);
						canvas.drawOval(r, strokePaint);
						canvas.drawLine(objPt.x - radius, objPt.y, objPt.x + radius, objPt.y, strokePaint);
						canvas.drawLine(objPt.x, objPt.y - radius, objPt.x, objPt.y + radius, strokePaint);
					}
				} else if (type == SkyObject.TYPE_OPEN_CLUSTER)
				{
					if (operation == OBJECT_DRAW)
					{
						fillPaint.setColor(SkySafariActivity.isNightVision() ? Color.RED : Color.YELLOW);
						canvas.drawOval(r, fillPaint);
						strokePaint.setColor(Color.DKGRAY);
						canvas.drawOval(r, strokePaint);
					}
				} else if (type == SkyObject.TYPE_BRIGHT_NEBULA)
				{
					if (operation == OBJECT_DRAW)
					{
						fillPaint.setColor(SkySafariActivity.isNightVision() ? Color.RED : BRT_NEB_COLOR);
						canvas.drawRect(r, fillPaint);
						strokePaint.setColor(Color.DKGRAY);
						canvas.drawRect(r, strokePaint);
					}
				} else if (type == SkyObject.TYPE_PLANETARY_NEBULA)
				{
					if (operation == OBJECT_DRAW)
					{
						// The crosshair extends 8 scaled pixels, past the 5-pixel disc in r.
						radius = (DSO_RADIUS_IN_PIXELS + 3) * screenScaleFactor;
						fillPaint.setColor(SkySafariActivity.isNightVision() ? Color.RED : PLN_NEB_COLOR);
						canvas.drawOval(r, fillPaint);
						strokePaint.setColor(Color.DKGRAY);
						canvas.drawOval(r, strokePaint);
						canvas.drawLine(objPt.x - radius, objPt.y, objPt.x + radius, objPt.y, strokePaint);
						canvas.drawLine(objPt.x, objPt.y - radius, objPt.x, objPt.y + radius, strokePaint);
						
					}
				} else if (type == SkyObject.TYPE_DARK_NEBULA)
				{
					if (operation == OBJECT_DRAW)
					{
						fillPaint.setColor(SkySafariActivity.isNightVision() ? Color.RED : Color.DKGRAY);
						canvas.drawRect(r, fillPaint);
						strokePaint.setColor(Color.DKGRAY);
						canvas.drawRect(r, strokePaint);
					}
				} else if (type >= SkyObject.TYPE_GALAXY && type <= SkyObject.TYPE_QUASAR)
				{
					if (operation == OBJECT_DRAW)
					{
						float width = DSO_RADIUS_IN_PIXELS * screenScaleFactor;
						// Integer division makes the half-height 2, so galaxies are 10 by 4
						// ellipses before scaling; their fill is red in both display modes.
						float height = (DSO_RADIUS_IN_PIXELS / 2) * screenScaleFactor;
						r.set(objPt.x - width, objPt.y - height, objPt.x + width, objPt.y + height);
						fillPaint.setColor(Color.RED);
						canvas.drawOval(r, fillPaint);
						strokePaint.setColor(Color.DKGRAY);
						canvas.drawOval(r, strokePaint);
					}
				} else
				{
					if (operation == OBJECT_DRAW)
					{
						fillPaint.setColor(SkySafariActivity.isNightVision() ? Color.RED
								: Color.LTGRAY);
						canvas.drawRect(r, fillPaint);
						strokePaint.setColor(Color.DKGRAY);
						canvas.drawRect(r, strokePaint);
					}
				}
				// Hit testing applies only to the highlighted list and skips the selected object,
				// so tapping it returns false.
				if (showHighlightedList && operation == OBJECT_HIT_TEST && !objectIsSelectedObject)
				{
					// Outside drawing r was not resized for the type, so the tappable area is 5 +
					// 8 = 13 scaled pixels on each side of the object.
					r.inset(-8 * screenScaleFactor, -8 * screenScaleFactor);
					if (r.contains(tapPoint.x, tapPoint.y))
					{
						return true;
					} else
						return false;
				}
				
			}
			
		}
		return false;
	}
	
	private
			PointF screenCoordsForLocationFromSun(float x, float y)
	{
		/*
		 *  This routine accepts x, y coordinates in light years
		 *  with the sun at the origin and returns the
		 *  screen pixel coordinates.
		 */
		float lyPerPixel = lightYearsPerPixel();
		float canvasWidth = getWidth();
		float canvasHeight = getHeight();
		
		float xSun = -SUN_DIST_FROM_GC_IN_LIGHT_YEARS;
		float ySun = (orientation == FACE_ON) ? 0 : -SUN_DIST_ABOVE_PLANE;
		// Light-year sums are converted to pixels and measured from the view centre; at offset 0
		// and 100 ly per pixel the sun falls 260 pixels left of centre.
		float canvasX = (galacticCenterOffsetX + xSun + x) / lyPerPixel + canvasWidth / 2;
		float canvasY = (galacticCenterOffsetY + ySun + y) / lyPerPixel + canvasHeight / 2;
		return new PointF(canvasX, canvasY);
	}
	
	public
			void setGalacticCenterOffsetX(float galacticCenterOffsetX)
	{
		
		// Neither setter redraws; the caller has to invalidate.
		this.galacticCenterOffsetX = galacticCenterOffsetX;
	}
	
	public
			void setGalacticCenterOffsetY(float galacticCenterOffsetY)
	{
		
		this.galacticCenterOffsetY = galacticCenterOffsetY;
	}
	
	public
			void setOrientation(int orientation)
	{
		
		this.orientation = orientation;
	}
	
	public
			boolean onDoubleTap(MotionEvent e)
	{
		
		// Each double tap narrows the field by a fifth, e.g. 100000 to 80000 light years, for both
		// views.
		fieldWidth *= 0.8;
		otherView.fieldWidth = fieldWidth;
		invalidate();
		otherView.invalidate();
		// The fragment is told of every field change, whether from a double tap or a pinch.
		galaxyViewFragment.fovChanged();
		return true;
	}
	
	private
			class MyGestureListener
			extends GestureDetector.SimpleOnGestureListener
	{
		
		@Override
		public
				boolean onDown(MotionEvent e)
		{
			
			tapPoint.x = e.getX();
			tapPoint.y = e.getY();
			// Returning true lets the detector go on to recognise scrolls and taps from this
			// touch.
			return true;
		}
		
		@Override
		public
				boolean onDoubleTap(MotionEvent e)
		{
			
			return GalaxyView.this.onDoubleTap(e);
		}
		
		@Override
		public
				boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			
			// While two fingers are down the pinch owns the gesture and no pan happens.
			if (doingScale)
				return false;
			// distanceX is the previous minus the current finger position, so dragging 50 pixels
			// right at 100 ly per pixel adds 5000 ly and the scene follows the finger.
			galacticCenterOffsetX -= distanceX * lightYearsPerPixel();
			galacticCenterOffsetY -= distanceY * lightYearsPerPixel();
			otherView.galacticCenterOffsetX = galacticCenterOffsetX;
			otherView.galacticCenterOffsetY = galacticCenterOffsetY;
			invalidate();
			otherView.invalidate();
			return true;
		}
		
		@Override
		public
				boolean onSingleTapConfirmed(MotionEvent e)
		{
			
			if (showHighlightedList)
			{
				// Searching from the last highlighted object tests the markers drawn on top first,
				// so the visible one wins where they overlap.
				int hilitedIndex = SkyChart.getNumHilitedObjects() - 1;
				while (hilitedIndex >= 0)
				{
					SkyObjectID objID = SkyChart.getHilitedObject(hilitedIndex);
					// A null canvas is passed because the hit-test path draws nothing.
					if (processObject(objID, OBJECT_HIT_TEST, null))
					{
						
						SkyChart.setSelectedObject(objID);
						// The selection is stored in SkyChart first so the activity and both
						// redraws see the new object.
						SkySafariActivity.currentInstance.updateSelectedObject();
						invalidate();
						otherView.invalidate();
						return true;
					}
					hilitedIndex-- ;
				}
			}
			return false;
		}
	}
	
	private
			class ScaleListener
			extends ScaleGestureDetector.SimpleOnScaleGestureListener
	{
		
		@Override
		public
				boolean onScale(ScaleGestureDetector detector)
		{
			
			float scaleFactor = detector.getScaleFactor();
			
			// Spreading fingers gives a factor above 1 and shrinks the field: 100000 divided by
			// 1.25 is 80000 light years.
			fieldWidth /= scaleFactor;
			otherView.fieldWidth = fieldWidth;
			invalidate();
			otherView.invalidate();
			galaxyViewFragment.fovChanged();
			return true;
		}
		
		@Override
		public
				boolean onScaleBegin(ScaleGestureDetector detector)
		{
			
			// Returning true makes the detector accept the pinch and deliver onScale events.
			return true;
		}
		
	}
}
