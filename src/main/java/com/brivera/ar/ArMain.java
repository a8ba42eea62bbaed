/*
 * Shows a full-screen landscape camera preview with a drawn overlay that places named geographic
 * markers across the screen by their bearing relative to the device heading. The overlay also
 * draws a small compass disc showing the camera's field of view and each marker's direction.
 * Markers and the location provider name are set through static setters before the activity
 * starts. Heading and position come either from this activity's own orientation-sensor and
 * location listeners or from whatever a MainStarted callback does with the activity. Those inputs
 * arrive through AzChanged and LocationChanged, which store CurrentBearing and cLocation and
 * invalidate arLayout, whose onDraw reads both together with the static camera.
 */
package com.brivera.ar;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ArMain extends Activity implements SensorEventListener, LocationListener
{
	/**
	 * These are float-precision values of pi and pi/180 widened to double; PointRotation declares
	 * its own local PI, which hides this one there.
	 */
	public static final double PI = 3.1415927410125732, PIDIV = 0.017453293005625408;

	//////////////////////////////////////////////////////////////////////////////////////////////

	// Public vars...
	public static ArrayList<MARKER> m;
	/**
	 * When set, onCreate hands the activity to this callback instead of registering sensor and
	 * location listeners, and onResume and onPause then leave the listeners alone.
	 */
	public static MainStarted ms = null;
	public static String LocationProviderString = null;
	/**
	 * Shared by all instances: non-null while a preview surface holds the camera, which makes
	 * onCreate finish any second instance, and onDraw reads the view angle from it.
	 */
	public static Camera camera = null;

	// Package visible vars...
	ArLayout arLayout = null;
	CustomCameraView cameraView = null;
	/**
	 * Copy of the latest fix; until it is set, onDraw draws nothing.
	 */
	Location cLocation = null;
	/**
	 * Heading in degrees, written by AzChanged or by a GPS bearing and wrapped to [0, 360) in
	 * onDraw.
	 */
	float CurrentBearing = 0f;
	/**
	 * Assigned by the ArLayout constructor.
	 */
	Context context = null;

	//////////////////////////////////////////////////////////////////////////////////////////////

	// Public methods
	public static void SetMS (MainStarted MS)
	{
		ms = MS;
	}
	public static void SetLocationProvider (String lps)
	{
		if (lps == null) LocationProviderString = null;
		else LocationProviderString = new String (lps);
	}

	/**
	 * Static so markers can be supplied before the activity exists; a null list keeps the previous
	 * markers, and the list is copied so later changes to the caller's list do not show.
	 */
	public static void SetTheMarkers (ArrayList<MARKER> am)
	{
		if (am != null)
		{
			m = new ArrayList<MARKER>(am);
		}
	}

	/**
	 * Like SetTheMarkers but also requests a redraw, so onCreate must already have built arLayout.
	 */
	public void SetMarkers (ArrayList<MARKER> am)
	{
		if (am != null)
		{
			m = new ArrayList<MARKER>(am);
		}
		arLayout.invalidate();
	}

	//////////////////////////////////////////////////////////////////////////////////////////////

	static public class WAYPOINT
	{
		public float x = 0f, y = 0f, z = 0f;

		public WAYPOINT ()
		{
		}
		public WAYPOINT (float px, float py, float pz)
		{
			x = px;
			y = py;
			z = pz;
		}
		/**
		 * A null source leaves the point at the origin.
		 */
		public WAYPOINT (WAYPOINT wa)
		{
			if (wa != null)
			{
				x = wa.x;
				y = wa.y;
				z = wa.z;
			}
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////

	public static WAYPOINT PointRotation (WAYPOINT P, float angle)
	{
		// angles are measured counterclockwise from the x axis...
		while (angle < 0) angle += 360f;
		while (angle >= 360f) angle -= 360f;

		// We need to rotate points clockwise...
		WAYPOINT p2 = new WAYPOINT (P);

		// Degrees become radians with this rougher value of pi.
		float PI = 3.1415F;
		float TAngle = 2.0F * PI * angle / 360.0F;
		// An angle that wraps to exactly zero returns the copy unchanged.
		if (TAngle == 0.0F) return p2;

		// We need to rotate clockwise, and the usual formulas rotate counterclockwise,
		// so the angle is flipped...

		TAngle = 2.0F * PI - TAngle;

		// p keeps the unrotated coordinates, so the new y below is computed from the old x even
		// after p2.x has been overwritten.
		WAYPOINT p = new WAYPOINT (p2);
		p2 = new WAYPOINT (p2);

		// With y growing downward, as on a Canvas, the result turns clockwise on screen: (0, 10)
		// rotated by 90 gives TAngle of about 3*PI/2, so x = 10 * sin = -10 and y = about 0.
		p2.x = (float) (p.x * Math.cos (TAngle) + p.y * Math.sin (TAngle));
		p2.y = (float) (p.y * Math.cos (TAngle) - p.x * Math.sin (TAngle));

		return p2;
	}

	/**
	 * Wraps by repeated whole turns, for example -30 becomes 330 and 725 becomes 5.
	 */
	public static float NormB (float b)
	{
		while (b >= 360f) b -= 360f;
		while (b < 0) b += 360f;
		return b;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onCreate (Bundle sis)
	{
		// Another instance still holds the camera; super.onCreate must still run before finish.
		if (camera != null)
		{
			super.onCreate (sis);
			finish();
			return;
		}

		// Theme and orientation are set before super.onCreate so they apply to this window.
		setTheme (android.R.style.Theme_Black_NoTitleBar_Fullscreen);

		// Landscape
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		super.onCreate (sis);

		cameraView = new CustomCameraView (getApplicationContext());

		FrameLayout root = new FrameLayout (getApplicationContext());
		setContentView (root);

		// The camera surface goes in first and the overlay second, so the overlay is drawn on top
		// of the preview.
		root.addView (cameraView);

		arLayout = new ArLayout (this);
		root.addView (arLayout);

		if (ms != null)
		{
			// The callback now takes over feeding heading and location into the activity.
			ms.foo (this);
		}
		else
		{
			try
			{
				// Get an instance of the SensorManager
				SensorManager mSensorManager = (SensorManager) getSystemService (SENSOR_SERVICE);
				LocationManager mLocationManager = (LocationManager) getSystemService (Context.LOCATION_SERVICE);

				mSensorManager.registerListener (this, mSensorManager.getDefaultSensor (Sensor.TYPE_ORIENTATION),
						SensorManager.SENSOR_DELAY_UI);
				// Zero minimum time and distance ask for every update the provider gives.
				mLocationManager.requestLocationUpdates (LocationProviderString, 0, 0, this);

				// Seeds the overlay from the network provider's last fix so it can draw before the
				// first update.
				Location location = mLocationManager.getLastKnownLocation (LocationManager.NETWORK_PROVIDER);
				if (location != null)
				{
					LocationChanged (location);
				}
			}
			catch (Throwable t)
			{
				// Any failure here, such as a missing sensor or provider, closes the activity.
				finish();
			}
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onResume()
	{
		super.onResume();

		// onPause removed the listeners, so they are registered again here. Registering the same
		// listener twice, right after onCreate, changes nothing.
		if (ms == null)
		{
			try
			{
				SensorManager mSensorManager = (SensorManager) getSystemService (SENSOR_SERVICE);
				mSensorManager.registerListener (this, mSensorManager.getDefaultSensor (Sensor.TYPE_ORIENTATION),
						SensorManager.SENSOR_DELAY_UI);
				((LocationManager) getSystemService (Context.LOCATION_SERVICE)).requestLocationUpdates (LocationProviderString, 0, 0, this);
			}
			catch (Throwable t)
			{
				finish();
			}
		}
	}

	@Override
	public void onPause()
	{
		// Listeners are removed only in the mode where this activity registered them itself.
		if (ms == null)
		{
			SensorManager mSensorManager = (SensorManager) getSystemService (SENSOR_SERVICE);
			LocationManager mLocationManager = (LocationManager) getSystemService (Context.LOCATION_SERVICE);
			mLocationManager.removeUpdates (this);
			mSensorManager.unregisterListener (this);
		}

		super.onPause();
	}

	//////////////////////////////////////////////////////////////////////////////////////////////

	static public class MARKER
	{
		/**
		 * Label text; a null label is drawn as a single space.
		 */
		public String n = null;
		// x is the longitude, y the latitude
		public double x = 0.0d, y = 0.0d;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////

	public static interface MainStarted
	{
		public void foo (ArMain activity);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////

	public class CustomCameraView extends SurfaceView
	{
		public CustomCameraView (Context context)
		{
			super (context);

			// Install a SurfaceHolder.Callback so we get notified when the
			// underlying surface is created and destroyed.
			previewHolder = getHolder();
			// Push buffers are the surface type the camera preview needs on older platforms.
			previewHolder.setType (SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			previewHolder.addCallback (surfaceHolderListener);

			setBackgroundColor (Color.TRANSPARENT);
		}

		/**
		 * This constructor installs no surface callback, so a view built this way never opens the
		 * camera.
		 */
		public CustomCameraView (Context context, AttributeSet attrs)
		{
			super (context, attrs);
		}

		@Override
		protected void onDraw (Canvas canvas)
		{
			super.onDraw (canvas);
		}

		SurfaceHolder previewHolder;
		SurfaceHolder.Callback surfaceHolderListener = new SurfaceHolder.Callback()
		{
			public void surfaceCreated (SurfaceHolder holder)
			{
				// Opens the default camera into the shared static field; a failure to attach the
				// display is ignored and only the preview is lost.
				camera = Camera.open();
				try
				{
					camera.setPreviewDisplay (previewHolder);
				}
				catch (Throwable t)
				{
				}
			}

			public void surfaceChanged (SurfaceHolder holder, int format, int w, int h)
			{
				// Requests a preview size equal to the surface size; if the camera rejects the
				// parameters the error is printed and the preview starts with its previous
				// settings.
				Camera.Parameters parameters = camera.getParameters();

				parameters.setPreviewSize (w, h);
				parameters.setPictureFormat (PixelFormat.JPEG);

				try
				{
					camera.setParameters (parameters);
					parameters = camera.getParameters();
				}
				catch (Throwable e)
				{
					e.printStackTrace();
				}
				camera.startPreview();
			}

			public void surfaceDestroyed (SurfaceHolder holder)
			{
				// Releasing and clearing the field lets a later instance pass the camera check in
				// onCreate.
				camera.stopPreview();
				camera.release();
				camera = null;
			}
		};

		/**
		 * Releases the camera if open and always clears the shared field.
		 */
		public void closeCamera()
		{
			if (camera != null)
			{
				camera.release();
			}
			camera = null;
		}

		@Override
		public void dispatchDraw (Canvas c)
		{
			super.dispatchDraw (c);
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////

	public class ArLayout extends View
	{
		public ArLayout (Context context)
		{
			super (context);
			ArMain.this.context = context;
		}

		@Override
		@TargetApi(Build.VERSION_CODES.FROYO)
		public void onDraw (Canvas c)
		{
			try
			{
				Paint p = new Paint();
				p.setColor (Color.WHITE);
				p.setTextSize (22);
				p.setStrokeWidth (4);
				p.setAntiAlias (true);

				// Without a fix the method returns before drawing even the heading text.
				if (ArMain.this.cLocation == null) return;

				ArMain.MARKER cur = new ArMain.MARKER();
				cur.x = ArMain.this.cLocation.getLongitude();
				cur.y = ArMain.this.cLocation.getLatitude();

				c.drawText (String.format ("%.1f", CurrentBearing), 20f, 20f, p);

				// The view angle is read from the open camera on every draw; if no camera is open
				// the exception is caught below and the rest of the frame is skipped.
				Camera.Parameters params = camera.getParameters();
				float hva = params.getHorizontalViewAngle();

				// we need to draw a small pie chart using hva showing where the user is looking...

				final int radius = 70;

				// Compass centre sits 20 px in from the left and bottom edges, so with radius 70
				// it is at (90, height - 90).
				ArMain.WAYPOINT p1 = new ArMain.WAYPOINT (
						(float) radius + 20f,
						(float) c.getHeight() - (float) radius - 20f,
						0f);

				// Outline and fill are both white, giving a solid disc.
				p.setStyle (Paint.Style.STROKE);
				c.drawCircle (p1.x, p1.y, radius, p);
				p.setStyle (Paint.Style.FILL);
				c.drawCircle (p1.x, p1.y, radius, p);

				p.setColor (Color.GRAY);

				// Canvas arcs start at three o'clock and run clockwise, so a start of 270 - hva/2
				// centres the sector at twelve o'clock: with hva 60 it spans 240 to 300.
				RectF oval = new RectF (p1.x - radius,
						p1.y - radius,
						p1.x + radius,
						p1.y + radius);

				// field of view sector, centred on the top of the compass
				c.drawArc (oval, 360f - hva / 2f - 90f, hva, true, p);

				// loop through the markers and determine where they should be drawn...

				ArMain.this.CurrentBearing = ArMain.NormB (ArMain.this.CurrentBearing);

				// Distances in metres, indexed like m.
				float Distance[] = new float[m.size()];
				// Radius of each marker's dot on the compass disc.
				int srads[] = new int[m.size()];

				for (int i = 0; i < m.size(); i++)
				{
					ArMain.MARKER mm = m.get (i);
					Location lu = new Location ("simulation");
					lu.setLongitude (mm.x);
					lu.setLatitude (mm.y);

					// save the distances...

					Distance[i] = ArMain.this.cLocation.distanceTo (lu);
				}

				// Determine the srads variable...

				if (m.size() >= 2 && m.size() <= 5)
				{
					// Radii step down from the farthest marker to 15 for the closest, staying
					// inside the 70 px disc.
					int radiusStep = 0;
					if (m.size() == 2) radiusStep = 25;
					if (m.size() == 3) radiusStep = 20;
					if (m.size() == 4) radiusStep = 15;
					if (m.size() == 5) radiusStep = 12;

					class Entry
					{
						float di = 0f;
						int idx = 0;
						int sr = 0;
					}

					class DistanceComparator implements Comparator<Entry>
					{
						@Override
						public int compare (Entry o1, Entry o2)
						{
							// Sorts in descending distance, so the farthest marker comes first.
							if (o1.di < o2.di) return 1;
							if (o1.di > o2.di) return -1;
							return 0;
						}
					}

					ArrayList<Entry> x = new ArrayList<Entry>(0);
					for (int i = 0; i < m.size(); i++)
					{
						Entry e = new Entry();
						e.idx = i;
						e.di = Distance[i];
						e.sr = 0;
						x.add (e);
					}

					Collections.sort (x, new DistanceComparator());

					// Now the markers are sorted from the furthest to the closest...

					for (int i = 0; i < x.size(); i++)
					{
						// With five markers and step 12 the radii are 63, 51, 39, 27 and 15.
						x.get (i).sr = 15 + (m.size() - i - 1) * radiusStep;
					}

					for (int k = 0; k < m.size(); k++)
					{
						// Radii go back to each marker's original index in m.
						srads[x.get (k).idx] = x.get (k).sr;
					}
				}
				else if (m.size() != 3)
				{
					// markers.size() is less than 2 or greater than 5
					for (int i = 0; i < m.size(); i++)
					{
						// All markers share one ring of radius 55.
						srads[i] = 55;
					}
				}

				for (int i = 0; i < m.size(); i++)
				{
					// Colour is reset each pass because the compass dot below leaves the paint
					// black.
					p.setColor (Color.WHITE);

					ArMain.MARKER mm = m.get (i);
					Location lu = new Location ("simulation");
					lu.setLongitude (mm.x);
					lu.setLatitude (mm.y);

					// bearingTo gives degrees east of true north in the range -180 to 180.
					float Bearing = cLocation.bearingTo (lu);

					// Bearing will be between +/- 180 degrees...
					Bearing = ArMain.NormB (Bearing);
					// Relative bearing from the current heading, wrapped to [0, 360).
					Bearing = ArMain.NormB (Bearing - CurrentBearing);

					boolean AtEdge = false;

					// Markers are spread over three rows by index: i % 3 of 0 sits at mid height,
					// 1 at three quarters, 2 at one quarter.
					float posY = c.getHeight() / 2;
					float posX = c.getWidth() / 2;

					if (i % 3 == 2) posY = c.getHeight() / 4;

					if (i % 3 == 1) posY += c.getHeight() / 4;

					// Maps the relative bearing into (-180, 180], negative meaning left of the
					// heading.
					if (Bearing > 180) Bearing = Bearing - 360;

					// A bearing of exactly 0 takes neither branch and stays at the centre.
					if (Bearing < 0)
					{
						if (Math.abs (Bearing) > hva / 2f)
						{
							AtEdge = true;
							posX = 2;
						}
						else
						{
							// scale the bearing to a horizontal offset from the centre of the screen

							posX = Bearing;
							// With width 1280 and hva 60, a bearing of -15 gives 640 * -15 / 30 +
							// 640 = 320; -40 exceeds 30 and pins the marker at x = 2.
							posX = ((float) (c.getWidth() / 2) * posX) / (hva / 2f);
							posX = posX + c.getWidth() / 2;
						}
					}

					if (Bearing > 0)
					{
						if (Math.abs (Bearing) > hva / 2f)
						{
							AtEdge = true;
							posX = c.getWidth() - 2;
						}
						else
						{
							// scale the bearing to a horizontal offset from the centre of the screen

							posX = Math.abs (Bearing);
							// Positive bearings use the same scale: +15 gives 960 on a 1280 px
							// screen.
							posX = (float) (c.getWidth() / 2) * posX / (hva / 2f);
							posX = posX + (float) (c.getWidth() / 2);
						}
					}

					// Markers outside the view angle get a screen dot and label only when there is
					// at most one marker, but every marker still gets a compass dot.
					if (!AtEdge || m.size() <= 1)
					{
						p.setStyle (Paint.Style.FILL);
						c.drawCircle (posX, posY, 5f, p);
						p.setStyle (Paint.Style.STROKE);
						c.drawCircle (posX, posY, 10f, p);
						p.setStyle (Paint.Style.FILL);
						p.setTextAlign (Paint.Align.CENTER);

						// This sets the text labels...
						if (Distance[i] > 5000f)
						{
							// Beyond 5000 m the label shows no exact distance.
							c.drawText (String.format ("%s (>5Km) m", mm.n == null ? " " : mm.n), posX,
									50f + posY, p);
						}
						else
						{
							c.drawText (String.format ("%s %.1f m", mm.n == null ? " " : mm.n, Distance[i]),
									posX, 50f + posY, p);
						}
					}

					// marker position on the compass
					p.setColor (Color.BLACK);
					int sradius = srads[i];
					ArMain.WAYPOINT p2 = new ArMain.WAYPOINT (0f, (float) sradius, 0f);
					// (0, r) lies below the centre; adding 180 turns it to the top, so bearing 0
					// points up and bearing 90 lands to the right.
					p2 = ArMain.PointRotation (p2, 180f + Bearing);
					p2.x = p2.x + p1.x;
					p2.y = p2.y + p1.y;
					c.drawCircle (p2.x, p2.y, 5f, p);
				}
			}
			catch (Throwable t)
			{
				// Errors are printed and the overlay keeps whatever was drawn before the failure.
				t.printStackTrace();
			}
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////

	public static int GetOrientationDegrees (Context c)
	{
		// A null context, window manager or display yields 0.
		if (c == null) return 0;

		int retdeg = 0;

		WindowManager wm = (WindowManager) c.getSystemService (Context.WINDOW_SERVICE);
		if (wm == null) return retdeg;

		final Display display = wm.getDefaultDisplay();

		if (display == null) return retdeg;

		try
		{
			// getRotation sits in a local class; if it fails at runtime the catch falls back to
			// getOrientation scaled by 90.
			final class RotationDegrees
			{
				@TargetApi(Build.VERSION_CODES.FROYO)
				public int degrees()
				{
					int Deg = 0;

					int rotation = display.getRotation();

					// Any rotation value other than the four constants gives 0.
					if (rotation == Surface.ROTATION_0) Deg = 0;
					if (rotation == Surface.ROTATION_90) Deg = 90;
					if (rotation == Surface.ROTATION_180) Deg = 180;
					if (rotation == Surface.ROTATION_270) Deg = 270;

					return Deg;
				}
			}

			retdeg = (new RotationDegrees()).degrees();
		}
		catch (Throwable t)
		{
			//noinspection deprecation
			retdeg = display.getOrientation() * 90;
		}

		return retdeg;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////

	public void AzChanged (float Az)
	{
		// offset the azimuth by 90 degrees and wrap it to [0, 360)
		float Value = Az;
		// Orientation-sensor azimuth lies in [0, 360), so one subtraction suffices: 300 becomes
		// 390 and then 30.
		Value = Value + 90f;
		if (Value >= 360f) Value = Value - 360f;
		CurrentBearing = Value;

		arLayout.invalidate();
	}

	public void LocationChanged (Location location)
	{
		if (location != null)
		{
			cLocation = new Location (location);

			// A GPS course overrides the heading only when the fix reports both bearing and speed;
			// the next sensor event overwrites it again.
			if (location.hasBearing() && location.hasSpeed())
			{
				CurrentBearing = location.getBearing();
			}
		}

		// Redraws even for a null location, which keeps the previous fix.
		arLayout.invalidate();
	}

	@Override
	public void onLocationChanged (Location location)
	{
		LocationChanged (location);
	}

	@Override
	public void onProviderDisabled (String provider)
	{
	}

	@Override
	public void onProviderEnabled (String provider)
	{
	}

	//////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onStatusChanged (String provider, int status, Bundle extras)
	{
	}

	@Override
	public void onAccuracyChanged (Sensor sensor, int accuracy)
	{
	}

	@Override
	public void onSensorChanged (SensorEvent event)
	{
		// Events without values are ignored.
		if (event == null) return;
		if (event.values == null) return;
		if (event.values.length == 0) return;

		// values[0] of the orientation sensor is the azimuth in degrees.
		AzChanged (event.values[0]);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////

}
