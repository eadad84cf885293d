package com.dalvetix.config;

import java.util.Objects;
import java.util.UUID;

public final class BeaconRegion {

  /**
   * Indicates that the region applies to any major or minor.
   */
  public static final int ANY = -1;

  /**
   * Indicates that the region applies to any UUID.
   */
  public static final UUID ANY_UUID = null;

  private final UUID mUuid;
  private final int mMajor;
  private final int mMinor;

  BeaconRegion(UUID uuid, int major, int minor) {
    this.mUuid = uuid;
    this.mMajor = major;
    this.mMinor = minor;
  }

  /**
   * Gets the beacon region's UUID.
   */
  public UUID getUuid() {
    return mUuid;
  }

  /**
   * Gets beacon region's major value.
   */
  public int getMajor() {
    return mMajor;
  }

  /**
   * Gets beacon region's minor value.
   */
  public int getMinor() {
    return mMinor;
  }

  @Override
  public String toString() {
    return mUuid + " major: " + mMajor + " minor: " + mMinor;
  }

  @Override
  public boolean equals(final Object o) {
    try {
      final BeaconRegion other = (BeaconRegion) o;
      return other != null && Objects.equals(mUuid, other.mUuid)
          && mMajor == other.mMajor && mMinor == other.mMinor;
    } catch (final ClassCastException e) {
      return false;
    }
  }
}
