/*
 * Extends the beacon Region with a database row id and an active flag, and implements
 * SQLiteObject. getContentValues builds the REGION row, and the where clause picks the row by id.
 * createFromJSON turns a selected row back into a region, mapping null columns to null
 * identifiers. The Parcel constructor and writeToParcel add id and then active after the
 * superclass data, and both must keep that order.
 */
package com.dalvetix.tools.model;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import com.eyro.dalvetix.beacon.Identifier;
import com.eyro.dalvetix.beacon.Region;

import org.json.JSONObject;

import java.util.UUID;

/**
 * A predefined region: a beacon Region kept as a row of the REGION table, with its row id and
 * active flag. A null identifier matches any value.
 */
public class RegionScanning extends Region implements SQLiteObject {
    /**
     * Zero until it is set from a row or from insertData's result; equals and hashCode treat 0 as
     * not stored.
     */
    private long id;
    private boolean active;

    public RegionScanning(String regionId, Identifier proximityUUID, Identifier major, Identifier minor) {
        super(regionId, proximityUUID, major, minor);
    }

    protected RegionScanning(Parcel in) {
        super(in);
        id = in.readLong();
        // Read in the order writeToParcel writes: superclass data, then id, then active as 1 or 0.
        active = in.readInt() == 1;
    }

    /**
     * Builds a region from a row of selectData("REGION"); null columns give null identifiers.
     */
    public static RegionScanning createFromJSON(JSONObject row) {
        // E.g. a row with proximityUUID null, major 7 and minor null gives a region whose only set
        // identifier is major 7.
        RegionScanning region = new RegionScanning(row.optString("regionId"),
                row.isNull("proximityUUID") ? null : Identifier.fromUuid(UUID.fromString(row.optString("proximityUUID"))),
                row.isNull("major") ? null : Identifier.fromInt(row.optInt("major")),
                row.isNull("minor") ? null : Identifier.fromInt(row.optInt("minor")));
        region.setId(row.optLong("id"));
        // isActive is stored as an int, so only 1 counts as active; a missing column reads as 0.
        region.setActive(row.optInt("isActive") == 1);
        return region;
    }

    public long getId() {
        return id;
    }

    /** Returns the id, so the form can keep the one that insertData gives. */
    public long setId(long id) {
        return this.id = id;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getRegionId() {
        return getUniqueId();
    }

    public Identifier getProximityUUID() {
        return getId1();
    }

    public Identifier getMajor() {
        return getId2();
    }

    public Identifier getMinor() {
        return getId3();
    }

    public String formatSubtitle() {
        // Each null identifier prints as "any", so a region with only a major shows any for the
        // UUID and the minor.
        return "UUID: " + any(getId1()) + "\nMajor: " + any(getId2()) + ", Minor: " + any(getId3());
    }

    private static String any(Identifier identifier) {
        return identifier == null ? "any" : identifier.toString();
    }

    @Override
    public String getTable() {
        return "REGION";
    }

    /**
     * The row's columns except id, which the database assigns.
     */
    @Override
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("regionId", getRegionId());
        // A null identifier is kept as SQL NULL, which createFromJSON turns back into a null
        // identifier.
        values.put("proximityUUID", getId1() == null ? null : getId1().toString());
        values.put("major", getId2() == null ? null : getId2().toInt());
        values.put("minor", getId3() == null ? null : getId3().toInt());
        values.put("isActive", active ? 1 : 0);
        return values;
    }

    @Override
    public String getWhereClause() {
        return "id = ?";
    }

    @Override
    public String[] getWhereArgs() {
        // Binds the current id, so an update or delete targets the row whose id came from setId or
        // createFromJSON.
        return new String[]{String.valueOf(id)};
    }

    /**
     * Stored regions are equal by row id; regions without one (id 0) by their region id.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RegionScanning)) {
            return false;
        }
        RegionScanning other = (RegionScanning) o;
        // Both ids must match, and only when both are 0 do the region ids decide. E.g. ids 5 and 5
        // are equal even with different region ids, while ids 0 and 0 are equal only when the
        // region ids match.
        return id == other.id && (id != 0 || getRegionId().equals(other.getRegionId()));
    }

    @Override
    public int hashCode() {
        // Matches equals: a stored region hashes by its id and an unsaved one by its region id.
        return id != 0 ? Long.hashCode(id) : getRegionId().hashCode();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeLong(id);
        out.writeInt(active ? 1 : 0);
    }

    public static final Parcelable.Creator<RegionScanning> CREATOR = new Parcelable.Creator<RegionScanning>() {
        @Override
        public RegionScanning createFromParcel(Parcel in) {
            return new RegionScanning(in);
        }

        @Override
        public RegionScanning[] newArray(int size) {
            return new RegionScanning[size];
        }
    };
}
