package start;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.aware.AttachCallback;
import android.net.wifi.aware.DiscoverySessionCallback;
import android.net.wifi.aware.PeerHandle;
import android.net.wifi.aware.PublishConfig;
import android.net.wifi.aware.SubscribeConfig;
import android.net.wifi.aware.WifiAwareManager;
import android.net.wifi.aware.WifiAwareNetworkInfo;
import android.net.wifi.aware.WifiAwareNetworkSpecifier;
import android.net.wifi.aware.WifiAwareSession;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowWifiAwareManager;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The host's Wi-Fi Aware radio between the service's two roles in one run (registered as shadows in
 * robolectric.properties); Robolectric's shadow attaches without a session and leaves discovery,
 * messages and data paths to a system service it has not. Here each attach gets a session; a
 * publish and a subscribe of one service name discover each other (the subscriber hears
 * onServiceDiscovered); a message reaches the peer session (a send to or from a terminated session
 * fails through the sending session's callback); a data-path request made from both
 * ends of a session pair brings the network up on each, with the peer's IPv6 address; when one
 * end releases it the other loses it. Callbacks come on the main looper.
 */
public final class HostWifiAware {
    static final AtomicInteger ids = new AtomicInteger();
    /** Open discovery sessions by session id. */
    static final Map<Integer, Session> sessions = new ConcurrentHashMap<>();
    /** Terminated discovery sessions by session id: their sends fail. */
    static final Map<Integer, Session> terminated = new ConcurrentHashMap<>();
    /** Data-path requests by the session that made them. */
    static final Map<Integer, Path> paths = new ConcurrentHashMap<>();

    record Session(int id, boolean publish, String service, DiscoverySessionCallback callback) {
    }

    record Path(int peer, ConnectivityManager.NetworkCallback callback) {
    }

    static void post(Runnable event) {
        new Handler(Looper.getMainLooper()).post(event);
    }

    /** The peer's link-local IPv6 address: fe80:: and the peer's session id. */
    static Inet6Address address(int session) {
        try {
            return (Inet6Address) InetAddress.getByName("fe80::" + Integer.toHexString(session));
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implements(WifiAwareManager.class)
    public static class Manager extends ShadowWifiAwareManager {
        @RealObject WifiAwareManager manager;

        @Implementation
        @Override
        protected boolean isAvailable() {
            return true;
        }

        @Implementation
        @Override
        protected void attach(AttachCallback callback, Handler handler) {
            WifiAwareSession session = new WifiAwareSession(manager, new Binder(), ids.incrementAndGet());
            post(() -> callback.onAttached(session));
        }

        @Implementation
        protected void disconnect(int clientId, Binder binder) {
        }

        @Implementation
        @Override
        protected void publish(int clientId, Looper looper, PublishConfig config, DiscoverySessionCallback callback) {
            open(clientId, true, new String(config.mServiceName), callback);
        }

        @Implementation
        @Override
        protected void subscribe(int clientId, Looper looper, SubscribeConfig config, DiscoverySessionCallback callback) {
            open(clientId, false, new String(config.mServiceName), callback);
        }

        void open(int clientId, boolean publish, String service, DiscoverySessionCallback callback) {
            Session opened = new Session(ids.incrementAndGet(), publish, service, callback);
            sessions.put(opened.id, opened);
            post(() -> {
                if (publish) {
                    callback.onPublishStarted(newPublishDiscoverySession(manager, clientId, opened.id));
                } else {
                    callback.onSubscribeStarted(newSubscribeDiscoverySession(manager, clientId, opened.id));
                }
                for (Session other : sessions.values()) {
                    if (other.publish != publish && other.service.equals(service)) {
                        Session subscriber = publish ? other : opened;
                        Session publisher = publish ? opened : other;
                        subscriber.callback.onServiceDiscovered(new PeerHandle(publisher.id), new byte[0],
                                java.util.List.of());
                    }
                }
            });
        }

        @Implementation
        protected void terminateSession(int clientId, int sessionId) {
            Session closed = sessions.remove(sessionId);
            if (closed != null) {
                terminated.put(sessionId, closed);
            }
        }

        @Implementation
        protected void sendMessage(int clientId, int sessionId, PeerHandle peer, byte[] message, int messageId,
                int retryCount) {
            Session from = sessions.get(sessionId);
            Session to = from == null ? null : sessions.get(peer.peerId);
            Session sender = from != null ? from : terminated.get(sessionId);
            post(() -> {
                if (to == null) {
                    if (sender != null) {
                        sender.callback.onMessageSendFailed(messageId);
                    }
                    return;
                }
                to.callback.onMessageReceived(new PeerHandle(sessionId), message);
                from.callback.onMessageSendSucceeded(messageId);
            });
        }

        @Resetter
        public static void reset() {
            ShadowWifiAwareManager.reset();
            sessions.clear();
            terminated.clear();
            paths.clear();
        }
    }

    /** The data paths: Robolectric's connectivity shadow, with Aware networks that come up. */
    @Implements(ConnectivityManager.class)
    public static class Connectivity extends ShadowConnectivityManager {
        @Implementation
        @Override
        protected void requestNetwork(NetworkRequest request, ConnectivityManager.NetworkCallback callback,
                int timeoutMs) {
            super.requestNetwork(request, callback, timeoutMs);
            if (!(request.getNetworkSpecifier() instanceof WifiAwareNetworkSpecifier spec)) {
                return;
            }
            paths.put(spec.sessionId, new Path(spec.peerId, callback));
            Path peer = paths.get(spec.peerId);
            if (peer != null && peer.peer == spec.sessionId) {
                // the data path takes a moment to come up, as a radio's does
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    up(callback, spec.sessionId, spec.peerId);
                    up(peer.callback, spec.peerId, spec.sessionId);
                }, 300);
            }
        }

        static void up(ConnectivityManager.NetworkCallback callback, int session, int peer) {
            Network network = new Network(1000 + session);
            callback.onAvailable(network);
            callback.onLinkPropertiesChanged(network, new LinkProperties());
            callback.onCapabilitiesChanged(network, new NetworkCapabilities.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI_AWARE)
                    .setTransportInfo(new WifiAwareNetworkInfo(address(peer))).build());
        }

        @Implementation
        @Override
        protected void unregisterNetworkCallback(ConnectivityManager.NetworkCallback callback) {
            super.unregisterNetworkCallback(callback);
            for (Map.Entry<Integer, Path> path : paths.entrySet()) {
                if (path.getValue().callback == callback) {
                    paths.remove(path.getKey());
                    Path peer = paths.get(path.getValue().peer);
                    if (peer != null && peer.peer == path.getKey()) {
                        post(() -> peer.callback.onLost(new Network(1000 + path.getValue().peer)));
                    }
                }
            }
        }
    }
}
