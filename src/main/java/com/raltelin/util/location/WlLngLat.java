package com.raltelin.util.location;

public final class WlLngLat {

	private static final char SEPARATOR = ':';
	private static final float MIN_LONGITUDE = -180;
	private static final float MAX_LONGITUDE = 180;
	private static final float MIN_LATITUDE = -90;
	private static final float MAX_LATITUDE = 90;

	private final float longitude;
	private final float latitude;

	/**
	 * Constructor of {@link WlLngLat}.
	 *
	 * @param longitude
	 *            longitude between -180 and 180.
	 * @param latitude
	 *            latitude between -90 and 90.
	 */
	public WlLngLat(final float longitude, final float latitude) {
		// The bounds are inclusive, so exactly -180, 180, -90 and 90 are accepted.
		if ((longitude < MIN_LONGITUDE) || (longitude > MAX_LONGITUDE)
				|| (latitude < MIN_LATITUDE) || (latitude > MAX_LATITUDE)) {
			throw new IllegalArgumentException();
		}

		this.longitude = longitude;
		this.latitude = latitude;
	}

	/**
	 * Returns value that was passed in to this constructor as the longitude.
	 *
	 * @return longitude as float
	 */
	public float getLongitude() {
		return longitude;
	}

	/**
	 * Returns value that was passed in to this constructor as the latitude.
	 *
	 * @return latitude as float
	 */
	public float getLatitude() {
		return latitude;
	}

	/**
	 * Returns true if, and only if, this obj is an instance of {@link WlLngLat}
	 * with the same fields.
	 *
	 * @param obj
	 *            The Object to compare this {@link WlLngLat} against.
	 * @return true if obj is instance of {@link WlLngLat} and equal; otherwise
	 *         false.
	 */
	@Override
	public boolean equals(final Object obj) {
		boolean result = false;
		if (obj instanceof WlLngLat) {
			final WlLngLat other = (WlLngLat) obj;
			if ((longitude == other.longitude)
					&& (latitude == other.latitude)) {
				result = true;
			}
		}

		return result;
	}

	/**
	 * Returns a hash-code based on the fields.
	 *
	 * @return hash code.
	 */
	@Override
	public int hashCode() {
		// Scaling by 1000 before truncation keeps about three decimals in the hash. Equal points
		// always hash alike because equals compares the exact floats.
		return (int) (longitude * 1000) ^ (int) (latitude * 1000);
	}

	/**
	 * Returns string representing longitude and latitude, separated by ':'.
	 * Floats are converted on the double values using toString(double)
	 *
	 * @return String with longitude and latitude separated by ':'.
	 */
	@Override
	public String toString() {
		// The floats widen to double, so 0.1f prints as 0.10000000149011612; parseFloat in
		// fromString rounds that back to the same float.
		return new StringBuffer(Double.toString(longitude)).append(SEPARATOR).append(
				Double.toString(latitude)).toString();
	}

	/**
	 * Parses string that should have been output from toString. Should be
	 * floats.
	 *
	 * @param lngLatStr
	 *            String to parse.
	 * @return {@link WlLngLat} instance, initialized from the string.
	 * @exception IllegalArgumentException
	 *                Thrown if lngLatStr does not contain
	 *                {@link #toString()}'s separator char or if either of the
	 *                number parts are not parsable into float.
	 */
	public static WlLngLat fromString(final String lngLatStr) {
		if (lngLatStr == null) {
			throw new IllegalArgumentException();
		}

		// Only the first ':' splits the string; any further ':' lands in the latitude part and
		// fails to parse.
		final int sepIndex = lngLatStr.indexOf(SEPARATOR);
		if (sepIndex < 0) {
			throw new IllegalArgumentException();
		}

		// NumberFormatException from parseFloat is an IllegalArgumentException, as is an
		// out-of-range value from the constructor, so callers need to catch only one type.
		return new WlLngLat(Float
				.parseFloat(lngLatStr.substring(0, sepIndex)), Float
				.parseFloat(lngLatStr.substring(sepIndex + 1)));
	}
}
