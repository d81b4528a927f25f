/*
 * Models a version as three bytes packed into one int. The constructor range-checks each part
 * through encode and stores the packed code, which then serves as the sole basis for ordering,
 * equality and hashing, while toString prints the separate parts. For example 1.2.3 packs to 65536
 * + 512 + 3 = 66051.
 */
package app.util;

import checks.ConstructorMarker;
import checks.NullChecks;
import ranges.IntInterval;

/**
 * Represents an immutable version consisting of major, minor, and patch components.
 * <p>
 * Each component is encoded into a single integer in the following format:
 * <pre>{@code major * 65536 + minor * 256 + patch}</pre>
 * <p>
 * Valid range for each component is 0..255.
 * <p>
 * The encoded version code allows lexicographical comparison
 * by simple integer subtraction.
 *
 * @property major   Major version component (0..255)
 * @property minor   Minor version component (0..255)
 * @property patch   Patch version component (0..255)
 * @property versionCode Encoded integer value representing the version
 */
public final class Version implements Comparable {
    public static final Companion COMPANION = new Companion(null);

    /** The version supplied by {@link CurrentVersion}. */
    public static final Version CURRENT = CurrentVersion.get();

    /** The major version number (0..255). */
    private final int major;

    /** The minor version number (0..255). */
    private final int minor;

    /** The patch version number (0..255). */
    private final int patch;

    /**
     * The combined version code encoding major, minor and patch components
     * into a single integer for easy lexicographical comparison using integer subtraction.
     */
    private final int versionCode;

    /**
     * Creates a new Version represented by the provided major, minor and patch components.
     *
     * Each component must be within the inclusive range 0..255.
     *
     * @param major Major version component (0..255)
     * @param minor Minor version component (0..255)
     * @param patch Patch version component (0..255)
     * @throws IllegalArgumentException if any component is outside 0..255
     */
    public Version(final int major, final int minor, final int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        // encode throws on any part outside 0..255, so no Version with bad parts is ever
        // constructed.
        this.versionCode = encode(major, minor, patch);
    }

    /**
     * Encodes the given version components into a single integer version code.
     *
     * Uses the formula: {@code (major << 16) + (minor << 8) + patch};
     *
     * @param major Major version component (0..255)
     * @param minor Minor version component (0..255)
     * @param patch Patch version component (0..255)
     * @return the encoded version code
     * @throws IllegalArgumentException if any component is outside the valid range (0..255)
     */
    private int encode(final int major, final int minor, final int patch) {
        // The check keeps each part in its own 8 bits; a minor of 256 would carry into the major,
        // making 0.256.0 pack the same as 1.0.0.
        if (!new IntInterval(0, 255).includes(major) ||
                !new IntInterval(0, 255).includes(minor) ||
                !new IntInterval(0, 255).includes(patch)) {
            throw new IllegalArgumentException(
                    "Version components are out of range: " + major + "." + minor + "." + patch
            );
        }

        // The largest code is 255.255.255 = 16777215, which fits easily in an int.
        return (major << 16) + (minor << 8) + patch;
    }

    /**
     * Compares this version to the specified [other] version
     * by lexicographical ordering on major, minor, and patch components.
     *
     * This is implemented by subtracting the encoded version codes of both versions.
     *
     * @param other The other Version to compare with
     * @return Negative integer if this version is less than [other],
     *     zero if equal, positive integer if greater.
     */
    public int compareVersion(final Version other) {
        NullChecks.checkParameter(other, "other");
        // Both codes lie in 0..16777215, so the difference cannot overflow and its sign gives the
        // order: 1.2.0 is 66048 and 1.1.9 is 65801, giving +247.
        return (versionCode - other.versionCode);
    }

    /**
     * Compares this version to the specified [other] version
     * by lexicographical ordering on major, minor, and patch components.
     *
     * This is implemented by subtracting the encoded version codes of both versions.
     *
     * @param other The other Version to compare with
     * @return Negative integer if this version is less than [other],
     *     zero if equal, positive integer if greater.
     */
    @Override
    public int compareTo(Object other) {
        // A non-Version argument makes the cast throw ClassCastException.
        return compareVersion((Version) other);
    }

    /**
     * Checks for logical equality with another Version object.
     *
     * Two versions are considered equal if their [versionCode] integers are identical.
     * This method safely handles comparison with non-[Version] objects.
     *
     * @param other The other object to compare.
     * @return [true] if and only if [other] is a [Version] with the same encoded version code; [false] otherwise.
     * @see hashCode
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;

        // Any non-Version, including null, becomes null here and yields false.
        final Version version = other instanceof Version ? (Version) other : null;
        // Equal codes imply equal parts, because encoding is one-to-one within the checked range.
        return version != null && versionCode == version.versionCode;
    }

    /**
     * Returns the hash code for this Version, consistent with [equals].
     *
     * The hash value is simply the encoded version code.
     *
     * @return The integer hash code of this version.
     */
    @Override
    public int hashCode() {
        // Equal versions share a code, so this matches equals.
        return versionCode;
    }

    /**
     * Returns a human-readable string representation in the format "major.minor.patch".
     *
     * Example: Version(2, 1, 0) returns "2.1.0"
     *
     * @return A textual view of this version.
     */
    @Override
    public String toString() {
        // Builds the text from the stored parts; the packed code is not decoded back.
        return major + "." + minor + "." + patch;
    }

    /**
     * Companion object of [Version].
     */
    public static final class Companion {
        /**
         * The parameter is unused; it only gives this public constructor a signature separate from
         * the private one.
         */
        public Companion(ConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }
}
