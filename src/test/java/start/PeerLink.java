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

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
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
 * robolectric.properties). A GATT client (connectGatt to any address) reaches the GATT server
 * that is open, which sees the client as this adapter's address; an L2CAP/RFCOMM socket's
 * connect reaches the server socket that is accepting. The link only carries bytes and events:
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
                if (s != null && server == null && !isClosed()) {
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

    /** A listening socket: the one that accepts is the peer of a socket's connect. */
    @Implements(BluetoothServerSocket.class)
    public static class ServerSocket extends ShadowBluetoothServerSocket {
        @Implementation
        @Override
        protected BluetoothSocket accept(int timeout) throws IOException {
            if (!listening.contains(this)) {
                listening.add(this);
            }
            return super.accept(timeout);
        }

        @Implementation
        @Override
        protected void close() throws IOException {
            listening.remove(this);
            super.close();
        }
    }

    /** A socket whose connect reaches the accepting server socket; packets keep their bounds. */
    @Implements(BluetoothSocket.class)
    public static class Socket extends ShadowBluetoothSocket {
        static final byte[] EOF = new byte[0];
        final BlockingQueue<byte[]> inbox = new LinkedBlockingQueue<>();
        volatile Socket peer;

        @Implementation
        @Override
        protected void connect() throws IOException {
            super.connect();
            synchronized (PeerLink.class) {
                if (peer != null) {
                    return;
                }
                if (listening.isEmpty()) {
                    throw new IOException("no peer is listening");
                }
                ServerSocket server = listening.get(listening.size() - 1);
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
