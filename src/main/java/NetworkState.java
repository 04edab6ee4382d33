/*
 * Runs a two-player Bluetooth L2CAP link on its own thread and swaps fixed-size byte buffers with
 * the peer in a loop. start launches run, which does one of four things: only discovers the peer's
 * service URL (searchOnly), hosts a service and waits for one client (server), reconnects to a
 * stored remoteUrl, or searches for a device offering the service UUID. Once connected, each loop
 * round sends sendBuffer and receives into receiveBuffer, with the server sending first. The
 * status flags are static and shared by all instances. Any failure calls resetConnection, which
 * ends the loop and clears the session objects.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;

public final class NetworkState implements Runnable {
    /**
     * Sent whole each round; its length, like receiveBuffer's, comes from the constructor
     * argument.
     */
    byte[] sendBuffer;
    byte[] receiveBuffer;
    static volatile boolean connected;
    static byte handshakeFirst, handshakeSecond;
    /**
     * Set to 1 after receiveMessage succeeds and to -1 after it fails.
     */
    byte status;
    /**
     * While false, the loop in run does one send/receive round and then sets it true, so another
     * round happens only after something sets it back to false.
     */
    static volatile boolean exchanged;
    
    String uuidHex = "1020304050d0708093a1b121d1e1f101";
    String friendlyName;
    String deviceName;
    static boolean running = false;
    static boolean server;
    
    // when set, run() only looks up the remote service URL
    boolean searchOnly;

    int[] attributeId;
    /**
     * Set to 1 when run begins a connection attempt; nothing in this class sets another value.
     */
    static byte state;
    String remoteName;
    /**
     * Static, so a URL found by a search-only run survives to a later run, which then reconnects
     * instead of searching; resetConnection and the end of a connect run clear it.
     */
    static String remoteUrl;

    DiscoveryListener inquiryListener;
    DiscoveryListener serviceListener;

    LocalDevice serverDevice;
    LocalDevice localDevice;

    Enumeration devices;
    DiscoveryAgent agent;

    ServiceRecord serviceRecord;

    L2CAPConnectionNotifier notifier;

    L2CAPConnection connection;

    Thread thread;

    /**
     * message_byte_size sets both buffer lengths; attribute 256 is where hostAndAccept publishes
     * the device name.
     */
    public NetworkState(int message_byte_size) {
        attributeId = new int[1];
        attributeId[0] = 256;

        exchanged = false;

        notifier = null;

        friendlyName = null;

        serviceRecord = null;
        serverDevice = null;
        inquiryListener = null;
        serviceListener = null;
        localDevice = null;
        agent = null;
        devices = null;
        thread = null;
        remoteUrl = null;

        searchOnly = false;

        sendBuffer = new byte[message_byte_size];
        receiveBuffer = new byte[message_byte_size];

        connection = null;
    }

    /**
     * Client path: runs a general inquiry, then searches each found device for the UUID, and opens
     * the URL of the last matching record reported.
     */
    private void searchAndConnect() {
        final Vector devices = new Vector();

        final ServiceRecord[] serviceRecords = new ServiceRecord[1];

        try {

            localDevice = LocalDevice.getLocalDevice();
            agent = localDevice.getDiscoveryAgent();

            inquiryListener = new DiscoveryListener() {

                public final void deviceDiscovered(final RemoteDevice remoteDevice,
                        final DeviceClass deviceClass) {
                    deviceClass.getMajorDeviceClass();

                    // A device reported twice is kept only once.
                    if (!devices.contains(remoteDevice)) {
                        devices.addElement(remoteDevice);
                    }
                }

                public final void inquiryCompleted(final int discType) {
                    synchronized (this) {
                        this.notify();
                    }
                }

                public final void servicesDiscovered(final int transID,
                        final ServiceRecord[] servRecord) {
                }

                public final void serviceSearchCompleted(final int transID,
                        final int respCode) {
                }
            };

            localDevice.setDiscoverable(DiscoveryAgent.GIAC);

            // Holding the listener's monitor before starting the inquiry means inquiryCompleted
            // cannot notify until wait has released it, so the wakeup is not lost.
            synchronized (inquiryListener) {
                agent.startInquiry(DiscoveryAgent.GIAC, inquiryListener);
                try {
                    inquiryListener.wait();

                } catch (InterruptedException e) {

                    connected = false;
                    return;
                }
            }

            NetworkState.this.devices = devices.elements();

            final UUID[] uuids = {new UUID(uuidHex, false)};

            final int[] attrIDs = {0x0100};

            serviceListener = new DiscoveryListener() {

                public final void deviceDiscovered(
                        final RemoteDevice remoteDevice,
                        final DeviceClass deviceClass) {
                }

                public final void inquiryCompleted(final int discType) {
                }

                public final void servicesDiscovered(final int transID,
                        final ServiceRecord[] servRecord) {
                    serviceRecords[0] = servRecord[0];
                }

                public final void serviceSearchCompleted(final int transID,
                        final int respCode) {
                    synchronized (this) {
                        this.notify();
                    }
                }
            };

            // Searches run one at a time: each waits for serviceSearchCompleted before moving on,
            // so three devices mean three waits.
            while (NetworkState.this.devices.hasMoreElements()) {

                synchronized (serviceListener) {

                    agent.searchServices(attrIDs, uuids,
                            (RemoteDevice) NetworkState.this.devices
                                    .nextElement(), serviceListener);

                    try {
                        serviceListener.wait();
                    } catch (InterruptedException e) {

                        connected = false;
                        return;
                    }
                }
            }
        } catch (BluetoothStateException e) {

            connected = false;
            return;
        }

        // With no matching record, or when opening fails, connected stays false and run skips the
        // exchange loop.
        if (serviceRecords[0] != null) {

            try {
                remoteName = serviceRecords[0].getHostDevice()
                        .getFriendlyName(true);

                LocalDevice.getLocalDevice().getFriendlyName();

                // Kept in the static remoteUrl, so a later run can reconnect without searching.
                remoteUrl = serviceRecords[0].getConnectionURL(0, false);

                connection = (L2CAPConnection) Connector.open(remoteUrl);
                connected = true;
                // the host sends its handshake first
                receiveMessage();

            } catch (Exception e) {

                connected = false;
            }

        } else {

            connected = false;
        }
    }

    /**
     * Server path: publishes an L2CAP service under uuidHex with the device name as attribute 256,
     * shows its address in the Dialog log, then blocks in acceptAndOpen until one client connects.
     * Closing the notifier afterwards means no further clients are accepted, and the handshake
     * bytes are sent before the loop starts.
     */
    private void hostAndAccept() {
        try {
            serverDevice = LocalDevice.getLocalDevice();
            serverDevice.setDiscoverable(DiscoveryAgent.GIAC);

            notifier = (L2CAPConnectionNotifier) Connector
                    .open("btl2cap://localhost:" + uuidHex);
            serviceRecord = serverDevice.getRecord(notifier);

            // friendlyName, when set, replaces the device's own name in the record.
            if (friendlyName == null) {
                deviceName = serverDevice.getFriendlyName();
            } else {
                deviceName = friendlyName;
            }

            serviceRecord.setAttributeValue(attributeId[0], new DataElement(
                    DataElement.STRING, deviceName));

            // strip the "btl2cap://" scheme and the parameters, keeping address and PSM
            remoteUrl = serviceRecord.getConnectionURL(
                    ServiceRecord.NOAUTHENTICATE_NOENCRYPT, true).substring(10,
                    (serviceRecord.getConnectionURL(
                            ServiceRecord.NOAUTHENTICATE_NOENCRYPT, true))
                            .length());
            remoteUrl = remoteUrl.substring(0, remoteUrl.indexOf(";"));

            Dialog.add("I:" + remoteUrl);

            connection = notifier.acceptAndOpen();
            notifier.close();

            connected = true;

            sendHandshake();

        } catch (Exception e) {

            try {
                notifier.close();
            } catch (Exception c) {
            }
            connected = false;
        }
    }

    /**
     * Client path with a known remoteUrl: opens it directly and reads one message. If opening
     * failed, that read fails as well, which resets the connection and sets status to -1.
     */
    private void reconnect() {
        try {

            connection = (L2CAPConnection) Connector.open(remoteUrl);
            connected = true;

        } catch (Exception e) {

            connected = false;
        }

        receiveMessage();
    }

    /**
     * Same inquiry and service search as searchAndConnect, but it only records remoteName and
     * remoteUrl, opens nothing and leaves connected as it was.
     */
    private void discoverRemote() {
        final Vector devices = new Vector();

        final ServiceRecord[] serviceRecords = new ServiceRecord[1];

        try {

            localDevice = LocalDevice.getLocalDevice();
            agent = localDevice.getDiscoveryAgent();
            inquiryListener = new DiscoveryListener() {

                public final void deviceDiscovered(final RemoteDevice remoteDevice,
                        final DeviceClass deviceClass) {
                    deviceClass.getMajorDeviceClass();
                    if (!devices.contains(remoteDevice)){
                        devices.addElement(remoteDevice);}
                    
                }

                public final void inquiryCompleted(final int discType) {
                    synchronized (this) {
                        this.notify();
                    }
                }

                public final void servicesDiscovered(final int transID,
                        final ServiceRecord[] servRecord) {
                }
                public final void serviceSearchCompleted(final int transID,
                        final int respCode) {
                }
            };

            localDevice.setDiscoverable(DiscoveryAgent.GIAC);

            synchronized (inquiryListener) {
                agent.startInquiry(DiscoveryAgent.GIAC, inquiryListener);
                try {
                    inquiryListener.wait();
                } catch (InterruptedException e) {
                    connected = false;
                    return;
                }
            }

            NetworkState.this.devices = devices.elements();
            final UUID[] uuids = {new UUID(uuidHex, false)};

            final int[] attrIDs = {0x0100};

            serviceListener = new DiscoveryListener() {

                public final void deviceDiscovered(
                        final RemoteDevice remoteDevice,
                        final DeviceClass deviceClass) {
                }

                public final void inquiryCompleted(final int discType) {
                }

                public final void servicesDiscovered(final int transID,
                        final ServiceRecord[] servRecord) {
                    serviceRecords[0] = servRecord[0];
                }

                public final void serviceSearchCompleted(final int transID,
                        final int respCode) {
                    synchronized (this) {
                        this.notify();
                    }
                }
            };

            while (NetworkState.this.devices.hasMoreElements()) {

                synchronized (serviceListener) {
                    agent.searchServices(attrIDs, uuids,
                            (RemoteDevice) NetworkState.this.devices
                                    .nextElement(), serviceListener);
                try {
                        serviceListener.wait();
                    } catch (InterruptedException e) {

                        connected = false;
                        return;
                    }
                }
            }
        } catch (BluetoothStateException e) {

            connected = false;
            return;
        }

        if (serviceRecords[0] != null) {
            try {
                remoteUrl = serviceRecords[0].getConnectionURL(0, false);

                remoteName = serviceRecords[0].getHostDevice()
                        .getFriendlyName(true);
                LocalDevice.getLocalDevice().getFriendlyName();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Closes whatever is open, ignoring failures such as a null connection, and marks the link
     * down so the run loop ends at its next check.
     */
    final void disconnect() {
        try {
        connection.close();
        } catch (Exception e) {
        }

        try {
        notifier.close();
        } catch (Exception e) {
        }

        connected = false;

        notifier = null;
    }

    /**
     * Bytes 0 and 1 of the received message become handshakeFirst and handshakeSecond.
     */
    private void receiveMessage() {
        exchanged = false;

        try {
            connection.receive(receiveBuffer);

            handshakeFirst = receiveBuffer[0];
            handshakeSecond = receiveBuffer[1];

            status = 1;

        } catch (Exception e) {

            resetConnection();

            status = -1;
        }
    }

    public final void run() {

        running = true;

        if (searchOnly){
            discoverRemote();
            } else {

        state = 1;

        if (server) {
            hostAndAccept();
        } else {
            if (remoteUrl == null) {
                searchAndConnect();
            } else {
                reconnect();
                    }
                }

        // Skipped when the connect step failed, so run goes straight to cleanup.
        if (connected) {

            final byte[] rb = receiveBuffer;
            final byte[] sb = sendBuffer;

            exchanged = false;

            while (connected) {

                try {
                    // The 7 ms pause each pass keeps the loop from spinning while exchanged is
                    // true.
                    Thread.sleep(7);
                } catch (Exception e) {
                    resetConnection();
                    continue;
                }

                if (exchanged == false) {

                    System.currentTimeMillis();

                    // the server sends first, the client answers
                    if (server) {
                        try {
                            connection.send(sb);
                            connection.receive(rb);

                            exchanged = true;

                        } catch (Exception e) {
                            resetConnection();
                            continue;
                        }
                    } else {
                        try {

                            // Receiving first here pairs with the server's send, so the two sides
                            // never both wait in receive.
                            connection.receive(rb);
                            connection.send(sb);

                            exchanged = true;

                        } catch (Exception e) {
                            resetConnection();
                            continue;
                        }
                    }
                    System.currentTimeMillis();
                }
            }
        }

        // In a connect run, reached after the loop ends or when connecting failed; clears the
        // session objects and remoteUrl so the next client run searches again.
        try {
            connection.close();
        } catch (Exception e) {
        }
        
        connection = null;
        
        
        exchanged = false;

        notifier = null;

        friendlyName = null;

        serviceRecord = null;
        serverDevice = null;
        inquiryListener = null;
        serviceListener = null;
        localDevice = null;
        agent = null;
        devices = null;
        remoteUrl = null;

        connected = false;
        searchOnly = false;
        }
        // Cleared on both paths, so the next start connects unless searchOnly is set again.
        searchOnly = false;
        running = false;
    }

    /**
     * Puts the two static handshake bytes at the start of sendBuffer and sends the whole
     * buffer; the rest keeps its earlier contents.
     */
    private void sendHandshake() {
        exchanged = false;

        sendBuffer[0] = handshakeFirst;
        sendBuffer[1] = handshakeSecond;

        try {
            connection.send(sendBuffer);
        } catch (Exception e) {
            resetConnection();
        }

    }

    /**
     * Each call starts a new thread on run; connected is cleared first, so pollers see no link
     * until the new attempt succeeds.
     */
    public final void start() {
        thread = null;
        connected = false;
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Called from every failure point. Clearing connected ends the exchange loop at its next
     * check, and clearing remoteUrl makes the next client run search instead of reconnecting.
     */
    private void resetConnection() {

        connected = false;

        try {
            connection.close();

        } catch (Exception e) {
        }

        connection = null;

        searchOnly = false;

        exchanged = false;

        notifier = null;

        friendlyName = null;

        serviceRecord = null;
        serverDevice = null;
        inquiryListener = null;
        serviceListener = null;
        localDevice = null;
        agent = null;
        devices = null;
        remoteUrl = null;
    }
}
