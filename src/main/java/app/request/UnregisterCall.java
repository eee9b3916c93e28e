package app.request;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Status;

import app.api.ApiException;
import app.ble.UwbOobGattCasterImpl;
import app.bluetooth.subscriber.ScanController;
import app.tasks.CompletionSource;

public final class UnregisterCall extends ApiCall {

  public final CompletionSource completer;

  /**
   * @param completer Used to complete this ApiCall.
   */
  public UnregisterCall(
          CompletionSource completer) {
    super(4);
    this.completer = completer;
  }

  @Override
  public final boolean shouldAutoResolve(TrustedSignatures session) {
    // An entry stored under the null key is not of the expected type.
    if (session.registrations.get(null) != null) {
      throw new ClassCastException();
    }
    return false;
  }

  @Override
  public final Feature[] getRequiredFeatures(TrustedSignatures session) {
    // An entry stored under the null key is not of the expected type.
    if (session.registrations.get(null) != null) {
      throw new ClassCastException();
    }
    return null;
  }

  @Override
  public final void onStatusFailure(Status status) {
    ApiException exception;
    exception = new ApiException(status);
    this.completer.setException(exception);
  }

  @Override
  public final void onException(RuntimeException exception) {
    completer.setException(exception);
  }

  @Override
  public final void executeCall(TrustedSignatures session) throws DeadObjectException {
    try {
      unregister(session);
    } catch (DeadObjectException e) {
      onStatusFailure(ApiCall.toStatus(e));
      throw e;
    } catch (RemoteException e) {
      onStatusFailure(ApiCall.toStatus(e));
    } catch (RuntimeException e) {
      completer.setException(e);
    }
  }

  @Override
  public final void putResult(UwbOobGattCasterImpl unused, boolean ignored) {

  }

  public final void unregister(TrustedSignatures session) throws RemoteException {
    // An entry stored under the null key is not of the expected type.
    if (session.registrations.remove(null) != null) {
      throw new ClassCastException();
    }
    Boolean b = Boolean.FALSE;
    CompletionSource task = this.completer;

    ScanController c = task.controller;
    // Check and set under one lock make the controller enqueue at most once; later calls return
    // without enqueuing.
    synchronized (c.primary) {
      if (c.useIndicator) {
        return;
      }
      c.useIndicator = true;
      c.target = b;
    }
    ((HotspotEvent) c.parent).enqueue(c);
  }

}
