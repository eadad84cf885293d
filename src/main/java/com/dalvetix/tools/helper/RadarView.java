/*
 * Draws an animated radar: a centred background, a needle rotating 1.5 degrees each frame, a
 * footer logo and one icon for each beacon in beaconList. Each beacon's icon position comes from
 * its distance plus a random quadrant and angle; these are chosen once and remembered in mapBeacon
 * so the icon stays put between frames. drawIcon rebuilds mapRegion every frame, and onTouch uses
 * it to open BeaconActivity for a tapped icon. Callers feed beacons through setBeaconList, and the
 * context must be an Activity because onTouch casts it.
 */
package com.dalvetix.tools.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Region;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;

import com.dalvetix.tools.R;
import com.dalvetix.tools.activity.BeaconActivity;
import com.dalvetix.tools.model.IconLocation;
import com.eyro.dalvetix.beacon.Beacon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class RadarView extends View implements View.OnTouchListener {

    private static final String TAG = RadarView.class.getSimpleName();

    private final Paint mainPaint;
    private final List<Beacon> beaconList;
    /**
     * Keyed by Beacon, so whether a beacon keeps its position depends on Beacon's equals and
     * hashCode.
     */
    private final Map<Beacon, IconLocation> mapBeacon;
    /**
     * Holds the tap area of each icon drawn in the last frame, in view coordinates.
     */
    private final Map<Region, Beacon> mapRegion;
    private final Context context;

    /**
     * False until the first onDraw has read the view size and scaled the bitmaps; size changes
     * after that are not picked up.
     */
    private boolean isFirstInit;

    private int width, height;
    private float radarLineAngle, centerWidth, centerHeight;

    /**
     * Decoded at full size in the constructor and replaced by scaled copies in the first onDraw.
     */
    private Bitmap radarLine, radarCircle, dalvetix, cubeaconx, footerLogo;

    public RadarView(Context context) {
        super(context);

        //Init Context
        this.context = context;

        //init Paint
        mainPaint = new Paint();

        // Init list.
        beaconList = new ArrayList<>();
        mapBeacon = new HashMap<>();
        mapRegion = new HashMap<>();

        //Init view size
        width = 0;
        height = 0;
        radarLineAngle = 0.0f;
        centerWidth = 0.0f;
        centerHeight = 0.0f;

        //Init and scale bitmap
        radarLine = BitmapFactory.decodeResource(context.getResources(), R.drawable.neddle);
        radarCircle = BitmapFactory.decodeResource(context.getResources(), R.drawable.neddle_bg);
        dalvetix = BitmapFactory.decodeResource(context.getResources(), R.drawable.dalvetix);
        cubeaconx = BitmapFactory.decodeResource(context.getResources(), R.drawable.cubeaconx);
        footerLogo = BitmapFactory.decodeResource(context.getResources(), R.drawable.dalvetix_logo);

        //OnTouch listener
        setOnTouchListener(this);
    }

    /**
     * Draw icon beacon at the radar
     */
    private void drawIcon(Canvas canvas) {
        // Only the icons of this frame can be touched.
        mapRegion.clear();
        for (Beacon beacon : beaconList) {
            // Converts the beacon distance into an icon offset of 50 pixels per unit of
            // getDistance() before halving.
            double distance = 50 * beacon.getDistance();

            //Init Icon Location
            IconLocation location;
            float x, y;
            int area, angle;

            //Get old
            if (mapBeacon.containsKey(beacon)) {
                location = mapBeacon.get(beacon);
                area = location.getArea();
                angle = location.getAngle();
            } else {
                //Get new rand, if not available
                area = randomArea();
                angle = randomAngle();
            }

            // Works out to (width - iconWidth)/2 + sideX/2, so a zero offset centres the icon. For
            // example, width 1000, icon 100, distance 2, angle 0 and area 1 give sideX 100 and x =
            // 500; the icon centre is then 50 px right of the view centre.
            x = (float) (width - dalvetix.getWidth() + getSideX(distance, angle, area)) / 2;
            y = (float) (height - dalvetix.getHeight() + getSideY(distance, angle, area)) / 2;

            // Beacons with the configured dalvetix UUID get their own icon; all others use
            // cubeaconx.
            Bitmap icon = beacon.getId1().toUuid().toString().equalsIgnoreCase(getResources().getString(R.string.dalvetix_uuid)) ? dalvetix : cubeaconx;
            canvas.drawBitmap(icon, x, y, mainPaint);

            // Put the beacon in the hash map.
            location = new IconLocation(angle, area, x, y, icon.getWidth(), icon.getHeight());
            mapBeacon.put(beacon, location);

            // Add the beacon to the region.
            Region region = new Region((int) x, (int) y, (int) (icon.getWidth() + x), (int) (icon.getHeight() + y));
            mapRegion.put(region, beacon);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //First init, get view size after render
        if (!isFirstInit) {
            // The view size is read here because it is only known once layout has happened.
            width = getWidth();
            height = getHeight();

            //Init center radar
            centerWidth = (width / 2);
            centerHeight = (height / 2);

            //Scale Bitmap
            radarLine = Bitmap.createScaledBitmap(radarLine, width / 2, width / 2, false);
            radarCircle = Bitmap.createScaledBitmap(radarCircle, width, width, false);

            // Both dimensions come from the same resource, so beacon icons are always square.
            int iconBeaconWidth = getResources().getInteger(R.integer.radar_item_beacon);
            int iconBeaconHeight = getResources().getInteger(R.integer.radar_item_beacon);
            dalvetix = Bitmap.createScaledBitmap(dalvetix, iconBeaconWidth, iconBeaconHeight, false);
            cubeaconx = Bitmap.createScaledBitmap(cubeaconx, iconBeaconWidth, iconBeaconHeight, false);

            int footerLogoWidth = getResources().getInteger(R.integer.radar_footer_logo_width);
            int footerLogoHeight = getResources().getInteger(R.integer.radar_footer_logo_height);
            footerLogo = Bitmap.createScaledBitmap(footerLogo, footerLogoWidth, footerLogoHeight, false);

            isFirstInit = true;
        }

        // Draw background
        canvas.drawBitmap(radarCircle, (width - radarCircle.getWidth()) / 2, (height - radarCircle.getHeight()) / 2, mainPaint);

        // Draw the footer logo.
        canvas.drawBitmap(footerLogo, getWidth() - footerLogo.getWidth() - 10, height - footerLogo.getHeight() - 10, mainPaint);

        //Increase angle
        radarLineAngle = radarLineAngle + 1.5f;
        if (radarLineAngle > 360) {
            radarLineAngle = 0;
        }

        //Draw rotate neddle
        canvas.save();
        canvas.rotate(radarLineAngle, centerWidth, centerHeight);
        canvas.drawBitmap(radarLine, centerWidth, centerHeight, mainPaint);
        canvas.restore();

        // Draw the beacon location.
        drawIcon(canvas);

        // Do redraw.
        invalidate();
    }

    /**
     * Clear the beaconList list and the map beacon.
     */
    public void clearBeaconList() {
        // Forgetting the stored positions means beacons that are set again later get new random
        // places.
        mapBeacon.clear();
        setBeaconList(Collections.emptyList());
    }

    /**
     * Set the beacon list.
     * @param beacons The beacon list.
     */
    public void setBeaconList(@NonNull List<Beacon> beacons) {
        // The given beacons are copied into the view's own list, so the caller's list is not kept.
        this.beaconList.clear();
        this.beaconList.addAll(beacons);
    }

    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {
        // Only the initial press is handled. If icons overlap, which one opens depends on HashMap
        // iteration order, and returning false otherwise leaves the event to other handlers.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            float x = motionEvent.getX();
            float y = motionEvent.getY();

            for (Map.Entry<Region, Beacon> entry : mapRegion.entrySet()) {
                if (entry.getKey().contains((int) x, (int) y)) {
                    Beacon beacon = entry.getValue();

                    // Show beacon detail.
                    Intent intent = new Intent(context, BeaconActivity.class);
                    intent.putExtra(BeaconActivity.EXTRAS_BEACON, beacon);

                    context.startActivity(intent);

                    // Set animation.
                    ((Activity) context).overridePendingTransition(R.anim.sliding_left_in, R.anim.sliding_left_out);

                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns 0 to 90 inclusive, since nextInt(91) is exclusive of 91.
     */
    private int randomAngle() {
        int min = 0;
        return min + new Random().nextInt(91 - min);
    }

    /**
     * Returns 1 to 4, one value for each quadrant that getSideX and getSideY handle.
     */
    private int randomArea() {
        int min = 1;
        return min + new Random().nextInt(5 - min);
    }

    /**
     * Get Xcos / Ysin
     * Area2: x -1
     * Area3: x -1 / y -1
     * Area4: Y -1
     */
    private double getSideX(double distance, int angle, int area) {
        double radians = Math.toRadians(angle);

        double x = distance * Math.cos(radians);
        if (area == 2 || area == 3)
            return x * -1;
        else
            return x;
    }

    /**
     * Screen y grows downward, so areas 1 and 2, which keep y positive, place the icon below the
     * centre.
     */
    private double getSideY(double distance, int angle, int area) {
        double radians = Math.toRadians(angle);

        double y = distance * Math.sin(radians);
        if (area == 3 || area == 4)
            return y * -1;
        else
            return y;
    }
}
