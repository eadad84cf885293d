package com.dalvetix.tools.model;

/**
 * Where RadarView drew a beacon icon: its random angle and area (the position and size it also
 * passes are not read back).
 */
public class IconLocation {
    private final int angle;
    private final int area;

    public IconLocation(int angle, int area, float x, float y, int width, int height) {
        this.angle = angle;
        this.area = area;
    }

    public int getAngle() {
        return angle;
    }

    public int getArea() {
        return area;
    }
}
