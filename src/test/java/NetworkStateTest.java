/*
 * Two NetworkState instances on two emulated Bluetooth devices in one JVM: one hosts, the other
 * searches for it, and once linked the searcher takes the host's handshake, then each receives
 * what the other sends. Each device loads NetworkState and Dialog through a class loader of its
 * own, so that, as on two phones, each has its own static flags. Each run goes on a thread of its
 * own emulated device (BlueCove's per-thread stack does not pass to the thread start would make).
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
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

    /** A phone: NetworkState and Dialog loaded afresh, the rest shared with the test. */
    private static Class<?> phone() throws Exception {
        final ClassLoader parent = NetworkStateTest.class.getClassLoader();
        return Class.forName("NetworkState", true, new ClassLoader(parent) {
            protected Class<?> loadClass(final String name, final boolean resolve) throws ClassNotFoundException {
                if (!name.equals("NetworkState") && !name.startsWith("NetworkState$") && !name.equals("Dialog")) {
                    return super.loadClass(name, resolve);
                }
                synchronized (getClassLoadingLock(name)) {
                    Class<?> c = findLoadedClass(name);
                    if (c == null) {
                        try {
                            final byte[] b = Files.readAllBytes(Paths.get(parent.getResource(name + ".class").toURI()));
                            c = defineClass(name, b, 0, b.length);
                        } catch (Exception e) {
                            throw new ClassNotFoundException(name, e);
                        }
                    }
                    return c;
                }
            }
        });
    }

    private static Field staticField(final Class<?> c, final String name) throws Exception {
        final Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static Object call(final Class<?> c, final Object owner, final String name, final Object... args)
            throws Exception {
        for (final java.lang.reflect.Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(owner, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static byte[] buffer(final Object state, final String name) throws Exception {
        return (byte[]) field(state, name).get(state);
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
            final Class<?> hostPhone = phone();
            final Class<?> dialog = hostPhone.getClassLoader().loadClass("Dialog");
            call(dialog, null, "setCapacity", 2);
            staticField(hostPhone, "handshakeFirst").set(null, (byte) 7);
            staticField(hostPhone, "handshakeSecond").set(null, (byte) 8);
            staticField(hostPhone, "server").set(null, true);
            final Object host = hostPhone.getConstructor(int.class).newInstance(4);
            buffer(host, "sendBuffer")[2] = 9;
            EmulatorTestsHelper.runNewEmulatorStack((Runnable) host);

            // the host logs its address just before it waits for a client
            final long end = System.currentTimeMillis() + 60000;
            while ((Integer) staticField(dialog, "size").get(null) == 0 && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            setTransmitMtu(field(host, "notifier").get(host));
            final Class<?> searcherPhone = phone();
            final Object searcher = searcherPhone.getConstructor(int.class).newInstance(4);
            buffer(searcher, "sendBuffer")[0] = 1;
            buffer(searcher, "sendBuffer")[3] = 4;
            EmulatorTestsHelper.runNewEmulatorStack((Runnable) searcher);

            // as the game does, ask for rounds until both sides had one
            while ((buffer(host, "receiveBuffer")[3] == 0 || buffer(searcher, "receiveBuffer")[2] == 0)
                    && System.currentTimeMillis() < end) {
                staticField(hostPhone, "exchanged").set(null, false);
                staticField(searcherPhone, "exchanged").set(null, false);
                Thread.sleep(20);
            }
            assertEquals((byte) 1, field(searcher, "status").get(searcher)); // the handshake was read as one
            assertEquals((byte) 7, staticField(searcherPhone, "handshakeFirst").get(null));
            assertArrayEquals(new byte[] {7, 8, 9, 0}, buffer(searcher, "receiveBuffer"));
            assertArrayEquals(new byte[] {1, 0, 0, 4}, buffer(host, "receiveBuffer"));
            call(hostPhone, host, "disconnect");
            call(searcherPhone, searcher, "disconnect");
        } finally {
            EmulatorTestsHelper.stopInProcessServer();
        }
    }
}
