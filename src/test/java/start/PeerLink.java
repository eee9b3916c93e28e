package start;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.BluetoothStatusCodes;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntConsumer;

/**
 * The host's radio between the service's own two roles in one run (registered as shadows in
 * robolectric.properties). The peer's addresses are this adapter's own and those a scan announced
 * (known); anything else does not answer. A GATT client (connectGatt to a known address) reaches
 * the newest open GATT server, which sees the client as this adapter's address; otherwise the
 * connect times out (GATT_CONNECTION_TIMEOUT, disconnected). Each listening socket gets a dynamic
 * LE PSM (0x80-0xFF, the lowest free; the service listens on L2CAP only), and a socket's connect
 * reaches only the socket accepting on the PSM it names at a known address; otherwise it throws
 * an IOException. Each L2CAP connect is printed. The link only carries bytes and events:
 * connection state, service discovery (a copy of the server's services), characteristic and
 * descriptor writes (one at a time, as the stack allows, answered by the server's sendResponse
 * where a response is needed), MTU, notifications to the characteristics the client enabled, and
 * socket packets, each read giving one written packet as L2CAP does. Events come one at a time on
 * the link's own thread, as a radio's callbacks come on a binder thread.
 */
public final class PeerLink {
    static final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "peer-link");
        thread.setDaemon(true);
        return thread;
    });
    static final List<Server> servers = new CopyOnWriteArrayList<>();
    static final List<ServerSocket> listening = new CopyOnWriteArrayList<>();
    /** Listening sockets by their PSM. */
    static final Map<Integer, ServerSocket> psms = new ConcurrentHashMap<>();
    /** The addresses that scans announced: the peer (this host) answers on them. */
    static final Set<String> known = ConcurrentHashMap.newKeySet();
    static final AtomicInteger requestIds = new AtomicInteger();

    static void post(Runnable event) {
        post(event, 0);
    }

    static void post(Runnable event, long delayMs) {
        radio.schedule(() -> {
            try {
                event.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    /** The host adapter's own address, which the start sets. */
    public static final String ADDRESS = "02:00:00:00:00:01";

    /** This device as the peer sees it. */
    static BluetoothDevice self() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
    }

    /** Whether the peer answers at this address: this adapter's own, or one a scan announced. */
    static boolean reachable(String address) {
        return ADDRESS.equals(address) || known.contains(address);
    }

    static BluetoothGattService copy(BluetoothGattService service) {
        BluetoothGattService copy = new BluetoothGattService(service.getUuid(), service.getType());
        for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
            BluetoothGattCharacteristic cc = new BluetoothGattCharacteristic(c.getUuid(), c.getProperties(),
                    c.getPermissions());
            for (BluetoothGattDescriptor d : c.getDescriptors()) {
                cc.addDescriptor(new BluetoothGattDescriptor(d.getUuid(), d.getPermissions()));
            }
            copy.addCharacteristic(cc);
        }
        return copy;
    }

    /** The same characteristic on the other side of the link. */
    static BluetoothGattCharacteristic match(List<BluetoothGattService> services, BluetoothGattCharacteristic c) {
        for (BluetoothGattService s : services) {
            if (s.getUuid().equals(c.getService().getUuid()) && s.getCharacteristic(c.getUuid()) != null) {
                return s.getCharacteristic(c.getUuid());
            }
        }
        return null;
    }

    /** The client end: a BluetoothGatt whose peer is the open GATT server. */
    @Implements(BluetoothGatt.class)
    public static class Client extends ShadowBluetoothGatt {
        @RealObject BluetoothGatt gatt;
        volatile Server server;
        final List<BluetoothGattService> discovered = new ArrayList<>();
        final List<BluetoothGattCharacteristic> notifying = new CopyOnWriteArrayList<>();
        boolean busy;

        /**
         * connectGatt hands the callback over right after making the BluetoothGatt: the link
         * connects a moment later, once connectGatt has returned, as a radio does.
         */
        @Override
        public void setGattCallback(BluetoothGattCallback callback) {
            super.setGattCallback(callback);
            post(() -> {
                Server s = servers.isEmpty() ? null : servers.get(servers.size() - 1);
                if ((s == null || !reachable(gatt.getDevice().getAddress())) && !isClosed()) {
                    System.out.println("[peer link] GATT connect to " + gatt.getDevice().getAddress()
                            + ": no GATT server answers");
                    getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_CONNECTION_TIMEOUT,
                            BluetoothProfile.STATE_DISCONNECTED);
                } else if (s != null && server == null && !isClosed()) {
                    server = s;
                    s.clients.add(this);
                    s.notifyConnection(self());
                    notifyConnection(gatt.getDevice().getAddress());
                }
            }, 30);
        }

        void drop(boolean tellClient) {
            Server s = server;
            server = null;
            if (s != null) {
                s.clients.remove(this);
                post(() -> {
                    if (!s.isClosed()) {
                        s.notifyDisconnection(self());
                    }
                    if (tellClient) {
                        notifyDisconnection(gatt.getDevice().getAddress());
                    }
                });
            }
        }

        @Implementation
        @Override
        protected void disconnect() {
            drop(true);
        }

        @Implementation
        @Override
        protected void close() {
            super.close();
            drop(false);
        }

        @Implementation
        @Override
        protected boolean discoverServices() {
            Server s = server;
            if (s == null) {
                return false;
            }
            post(() -> {
                for (BluetoothGattService old : discovered) {
                    removeDiscoverableService(old);
                }
                discovered.clear();
                for (BluetoothGattService service : s.server.getServices()) {
                    discovered.add(copy(service));
                    addDiscoverableService(discovered.get(discovered.size() - 1));
                }
                super.discoverServices();
            });
            return true;
        }

        @Implementation
        @Override
        protected boolean setCharacteristicNotification(BluetoothGattCharacteristic c, boolean enable) {
            notifying.remove(c);
            if (enable) {
                notifying.add(c);
            }
            return true;
        }

        @Implementation
        @Override
        protected boolean requestMtu(int mtu) {
            Server s = server;
            if (s == null) {
                return false;
            }
            int size = Math.min(mtu, 517);
            post(() -> {
                s.getGattServerCallback().onMtuChanged(self(), size);
                getGattCallback().onMtuChanged(gatt, size, 0);
            });
            return true;
        }

        /** Starts one request; a second one while the first is unanswered is refused as busy. */
        synchronized boolean begin() {
            if (server == null || busy) {
                return false;
            }
            busy = true;
            return true;
        }

        synchronized void end() {
            busy = false;
        }

        @Implementation
        @Override
        protected boolean writeDescriptor(BluetoothGattDescriptor d) {
            return writeDescriptor(d, d.getValue()) == BluetoothStatusCodes.SUCCESS;
        }

        @Implementation
        @Override
        protected int writeDescriptor(BluetoothGattDescriptor d, byte[] value) {
            Server s = server;
            if (!begin()) {
                return BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY;
            }
            byte[] bytes = value.clone();
            int id = s.request(status -> {
                end();
                getGattCallback().onDescriptorWrite(gatt, d, status);
            });
            post(() -> {
                BluetoothGattCharacteristic c = match(s.server.getServices(), d.getCharacteristic());
                s.getGattServerCallback().onDescriptorWriteRequest(self(), id, c.getDescriptor(d.getUuid()), false,
                        true, 0, bytes);
            });
            return BluetoothStatusCodes.SUCCESS;
        }

        @Implementation
        @Override
        protected boolean writeCharacteristic(BluetoothGattCharacteristic c) {
            return writeCharacteristic(c, c.getValue(), c.getWriteType()) == BluetoothStatusCodes.SUCCESS;
        }

        @Implementation
        @Override
        protected int writeCharacteristic(BluetoothGattCharacteristic c, byte[] value, int writeType) {
            Server s = server;
            if (!begin()) {
                return BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY;
            }
            byte[] bytes = value.clone();
            boolean response = writeType == BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
            IntConsumer done = status -> {
                end();
                getGattCallback().onCharacteristicWrite(gatt, c, status);
            };
            int id = response ? s.request(done) : requestIds.incrementAndGet();
            post(() -> {
                // The server's shadow keeps each write (getWrittenBytes) and hands it on.
                if (!s.notifyOnCharacteristicWriteRequest(self(), id, match(s.server.getServices(), c), false,
                        response, 0, bytes)) {
                    s.pending.remove(id);
                    done.accept(BluetoothGatt.GATT_WRITE_NOT_PERMITTED);
                } else if (!response) {
                    done.accept(BluetoothGatt.GATT_SUCCESS);
                }
            });
            return BluetoothStatusCodes.SUCCESS;
        }
    }

    /** The server end: the service's own GATT server, reached by every linked client. */
    @Implements(BluetoothGattServer.class)
    public static class Server extends ShadowBluetoothGattServer {
        @RealObject BluetoothGattServer server;
        final List<Client> clients = new CopyOnWriteArrayList<>();
        final Map<Integer, IntConsumer> pending = new ConcurrentHashMap<>();

        /** openGattServer hands the callback over once the server is made: it is now open. */
        @Override
        public void setGattServerCallback(BluetoothGattServerCallback callback) {
            super.setGattServerCallback(callback);
            servers.add(this);
        }

        int request(IntConsumer answer) {
            int id = requestIds.incrementAndGet();
            pending.put(id, answer);
            return id;
        }

        @Implementation
        @Override
        protected boolean sendResponse(BluetoothDevice device, int requestId, int status, int offset, byte[] value) {
            super.sendResponse(device, requestId, status, offset, value);
            IntConsumer answer = pending.remove(requestId);
            if (answer != null) {
                post(() -> answer.accept(status));
            }
            return true;
        }

        @Implementation
        protected boolean notifyCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic c,
                boolean confirm) {
            return notifyCharacteristicChanged(device, c, confirm, c.getValue()) == BluetoothStatusCodes.SUCCESS;
        }

        @Implementation
        protected int notifyCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic c,
                boolean confirm, byte[] value) {
            byte[] bytes = value.clone();
            post(() -> {
                for (Client client : clients) {
                    BluetoothGattCharacteristic cc = match(client.discovered, c);
                    if (device.getAddress().equals(self().getAddress()) && client.notifying.contains(cc)) {
                        cc.setValue(bytes);
                        client.getGattCallback().onCharacteristicChanged(client.gatt, cc, bytes);
                    }
                }
                getGattServerCallback().onNotificationSent(device, 0);
            });
            return BluetoothStatusCodes.SUCCESS;
        }

        @Implementation
        @Override
        protected void cancelConnection(BluetoothDevice device) {
            super.cancelConnection(device);
            for (Client client : clients) {
                client.drop(true);
            }
        }

        @Implementation
        @Override
        protected void close() {
            super.close();
            servers.remove(this);
            for (Client client : clients) {
                client.drop(true);
            }
        }
    }

    /** A listening socket with its PSM: while it accepts, it is the peer of a connect to that PSM. */
    @Implements(BluetoothServerSocket.class)
    public static class ServerSocket extends ShadowBluetoothServerSocket {
        int psm;

        /** The dynamic LE PSM the stack gives the socket: the lowest one (0x80-0xFF) that is free. */
        @Implementation
        protected synchronized int getPsm() {
            for (int p = 0x80; psm == 0 && p <= 0xFF; p++) {
                if (psms.putIfAbsent(p, this) == null) {
                    psm = p;
                }
            }
            return psm;
        }

        @Implementation
        @Override
        protected BluetoothSocket accept(int timeout) throws IOException {
            getPsm();
            if (!listening.contains(this)) {
                listening.add(this);
            }
            return super.accept(timeout);
        }

        @Implementation
        @Override
        protected void close() throws IOException {
            listening.remove(this);
            psms.remove(psm, this);
            super.close();
        }
    }

    /**
     * A socket whose connect reaches the server socket accepting on its PSM at its address; packets
     * keep their bounds.
     */
    @Implements(BluetoothSocket.class)
    public static class Socket extends ShadowBluetoothSocket {
        static final byte[] EOF = new byte[0];
        @RealObject BluetoothSocket socket;
        final BlockingQueue<byte[]> inbox = new LinkedBlockingQueue<>();
        volatile Socket peer;

        @Implementation
        @Override
        protected void connect() throws IOException {
            synchronized (PeerLink.class) {
                if (peer != null) {
                    return;
                }
                String address = socket.getRemoteDevice().getAddress();
                int psm = ReflectionHelpers.getField(socket, "mPort");
                ServerSocket server = reachable(address) ? psms.get(psm) : null;
                boolean accepts = server != null && listening.contains(server);
                System.out.println("[peer link] L2CAP connect to " + address + " PSM " + psm
                        + (accepts ? ": accepted" : ": no one listens"));
                if (!accepts) {
                    throw new IOException("no peer is listening on PSM " + psm + " at " + address);
                }
                super.connect();
                Socket accepted = Shadow.extract(server.deviceConnected(self()));
                accepted.peer = this;
                peer = accepted;
            }
        }

        @Implementation
        @Override
        protected InputStream getInputStream() {
            return peer == null ? super.getInputStream() : in;
        }

        @Implementation
        @Override
        protected OutputStream getOutputStream() {
            return peer == null ? super.getOutputStream() : out;
        }

        @Implementation
        @Override
        protected void close() throws IOException {
            super.close();
            inbox.add(EOF);
            if (peer != null) {
                peer.inbox.add(EOF);
            }
        }

        final InputStream in = new InputStream() {
            byte[] rest = EOF;

            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                byte[] packet = rest;
                if (packet.length == 0) {
                    try {
                        packet = inbox.take();
                    } catch (InterruptedException e) {
                        throw new InterruptedIOException();
                    }
                    if (packet == EOF) {
                        inbox.add(EOF);
                        return -1;
                    }
                }
                int n = Math.min(len, packet.length);
                System.arraycopy(packet, 0, b, off, n);
                rest = Arrays.copyOfRange(packet, n, packet.length);
                return n;
            }
        };

        final OutputStream out = new OutputStream() {
            @Override
            public void write(int b) {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                peer.inbox.add(Arrays.copyOfRange(b, off, off + len));
            }
        };
    }
}
