package app.api;

import android.os.Looper;

import app.availability.SignatureVerifier;

public final class CallbackHandler {

  /**
   * Set once in the constructor; INSTANCE carries a fresh verifier built on the main Looper.
   */
  public final SignatureVerifier connector;

  /** Shared instance created with the main Looper. */
  public static final CallbackHandler INSTANCE =
      new CallbackHandler(new SignatureVerifier(), Looper.getMainLooper());

  /** The looper is accepted but not stored. */
  public CallbackHandler(SignatureVerifier connector, Looper looper) {
    this.connector = connector;
  }
}
