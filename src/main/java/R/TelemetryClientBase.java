/*
 * Declares an empty final subclass of BundleParcelHelper that adds no members.
 */
package R;

import parcel.BundleParcelHelper;

public final class TelemetryClientBase extends BundleParcelHelper {}
