/*
 * Wraps a HotspotEvent method as an ApiCall built with 2, whose outcome goes through a
 * CompletionSource. executeCall invokes the method with the session payload. Remote errors become
 * status failures, runtime errors fail the completer directly, and a dead binder is rethrown to
 * the caller. putResult records the completer in a map, then queues a main-thread completion task
 * on the completer's controller.
 */
package app.request;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Status;

import app.api.ApiException;
import app.api.ResolvableException;
import app.availability.SignatureVerifier;
import app.ble.UwbOobGattCasterImpl;
import app.bluetooth.subscriber.ScanController;
import app.tasks.CompletionSource;
import app.tasks.CompletionTask;
import app.tasks.Executor;
import app.tasks.Schedulers;

import java.util.ArrayDeque;
import java.util.Map;

/**
 * An {@link ApiCall} for best-effort writes. The invoked method must not auto-resolve missing
 * features.
 */
public final class BestEffortCall extends ApiCall {

  public final HotspotEvent method;
  public final CompletionSource completer;
  public final SignatureVerifier holder;

  /**
   * @param method The method to invoke.
   * @param completer Used to complete this ApiCall.
   */
  public BestEffortCall(HotspotEvent method, CompletionSource completer,
                 SignatureVerifier holder) {
    super(2);
    this.completer = completer;
    this.method = method;
    this.holder = holder;
    // The check runs in the constructor, so a method flagged to auto-resolve is refused before any
    // call can run.
    if (method.autoResolve) {
      throw new IllegalArgumentException(
          "Best-effort write calls cannot pass methods that should auto-resolve missing features.");
    }
  }

  @Override
  public final boolean shouldAutoResolve(TrustedSignatures session) {
    return this.method.autoResolve;
  }

  @Override
  public final Feature[] getRequiredFeatures(TrustedSignatures session) {
    return (Feature[]) method.features;
  }

  @Override
  public final void onStatusFailure(Status status) {
    holder.getClass();
    final ApiException error;
    // A status with a non-null d becomes a ResolvableException, otherwise a plain ApiException.
    if (status.d != null) {
      error = new ResolvableException(status);
    } else {
      error = new ApiException(status);
    }
    completer.setException(error);
  }

  @Override
  public final void onException(RuntimeException exception) {
    completer.setException(exception);
  }

  @Override
  public final void executeCall(TrustedSignatures result) throws DeadObjectException {
    try {
      method.invoke(result.payload, completer);
    } catch (DeadObjectException e) {
      throw e;
    } catch (RemoteException e) {
      onStatusFailure(ApiCall.toStatus(e));
    } catch (RuntimeException e) {
      completer.setException(e);
    }
  }

  @Override
  public final void putResult(UwbOobGattCasterImpl unused, boolean ignored) {
    UwbOobGattCasterImpl ref = unused;
    ((Map) ref.mObj2).put(completer, ignored);

    ScanController c = completer.controller;
    UwbOobGattCasterImpl j = new UwbOobGattCasterImpl(ref, completer, 2);
    c.getClass();
    Executor e = Schedulers.MAIN;
    CompletionTask t = new CompletionTask(e, j);
    HotspotEvent s = (HotspotEvent) c.parent;
    synchronized (s.features) {
      // The pending queue is created lazily under the features lock, so concurrent callers share a
      // single queue.
      if (s.pending == null) {
        s.pending = new ArrayDeque<>();
      }
      ((ArrayDeque) s.pending).add(t);
    }
    // The controller is enqueued only if useIndicator is set, which is read under its primary
    // lock; otherwise the task stays queued.
    Object o = c.primary;
    synchronized (o) {
      if (!c.useIndicator) {
        return;
      }
    }
    ((HotspotEvent) c.parent).enqueue(c);
  }
}
