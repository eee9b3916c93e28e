package app.api;

import com.google.android.gms.common.Feature;

/**
 * Thrown when a required feature is missing.
 */
public final class FeatureNotSupportedException extends UnsupportedOperationException {

  public final Feature feature;

  /** Constructs a {@link FeatureNotSupportedException} for the missing feature. */
  public FeatureNotSupportedException(Feature feature) {
    this.feature = feature;
  }

  @Override
  public final String getMessage() {
    // String.valueOf turns a null feature into "Missing null" instead of throwing.
    return "Missing ".concat(String.valueOf(feature));
  }
}
