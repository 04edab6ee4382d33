/*
 * Two NetworkState instances on two emulated Bluetooth devices in one JVM: one hosts, the other
 * searches for it, and once linked each receives what the other sends. Each run goes on a thread
 * of its own emulated device (BlueCove's per-thread stack does not pass to the thread start would
 * make). The status flags are static, so the host is left waiting for its client before server
 * is cleared for the searcher.
 */
import static org.junit.Assert.assertArrayEquals;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;

import com.intel.bluetooth.EmulatorTestsHelper;

public class NetworkStateTest {

    private static Field field(final Object owner, final String name) throws Exception {
        for (Class<?> c = owner.getClass();; c = c.getSuperclass()) {
            try {
                final Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    /**
     * The emulator keeps TransmitMTU -1 (take the peer's) on the connections a service accepts,
     * and their send then fails; a real stack takes the peer's 672, so the service gets that.
     */
    private static void setTransmitMtu(final Object notifier) throws Exception {
        final Object stack = field(notifier, "bluetoothStack").get(notifier);
        final Object device = field(stack, "localDevice").get(stack);
        final Object service = ((Map<?, ?>) field(device, "connections").get(device))
                .get(field(notifier, "handle").get(notifier));
        field(service, "transmitMTU").setInt(service, 672);
    }

    @Test
    public void hostAndSearcherSwapBuffers() throws Exception {
        EmulatorTestsHelper.startInProcessServer();
        try {
            Dialog.setCapacity(2);
            NetworkState.handshakeFirst = 7;
            NetworkState.handshakeSecond = 8;
            NetworkState.server = true;
            final NetworkState host = new NetworkState(4);
            host.sendBuffer[2] = 9;
            EmulatorTestsHelper.runNewEmulatorStack(host);

            // the host logs its address just before it waits for a client
            final long end = System.currentTimeMillis() + 60000;
            while (Dialog.size == 0 && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            setTransmitMtu(host.notifier);
            NetworkState.server = false;
            final NetworkState searcher = new NetworkState(4);
            searcher.sendBuffer[0] = 1;
            searcher.sendBuffer[3] = 4;
            EmulatorTestsHelper.runNewEmulatorStack(searcher);

            // exchanged is shared too: as the game does, ask for rounds until both sides had one
            while ((host.receiveBuffer[3] == 0 || searcher.receiveBuffer[2] == 0)
                    && System.currentTimeMillis() < end) {
                NetworkState.exchanged = false;
                Thread.sleep(20);
            }
            assertArrayEquals(new byte[] {7, 8, 9, 0}, searcher.receiveBuffer);
            assertArrayEquals(new byte[] {1, 0, 0, 4}, host.receiveBuffer);
            host.disconnect();
            searcher.disconnect();
        } finally {
            EmulatorTestsHelper.stopInProcessServer();
        }
    }
}
