package com.dalvetix.tools.model;

/**
 * Where RadarView drew a beacon icon: its random angle and area, position and size.
 */
public class IconLocation {
    private final int angle;
    private final int area;
    private final float x, y;
    private final int width, height;

    public IconLocation(int angle, int area, float x, float y, int width, int height) {
        this.angle = angle;
        this.area = area;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getAngle() {
        return angle;
    }

    public int getArea() {
        return area;
    }
}
