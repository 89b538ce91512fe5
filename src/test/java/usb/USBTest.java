/*
 * Tests the USB wrapper against device 0, which loops data stream 1 back. Each test gets an open
 * handle from getHandle(0) and disposes it afterwards. The tests cover an absent device and a
 * closed handle, raw byte order, CRLF framing, and reply parsing with a timeout.
 */
package usb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Runs on the stand-in stubs/usbcpp.c: device 0, a loopback on data stream 1. */
public class USBTest {
    private final USB usb = new USB();
    /**
     * Sixteen bytes, so a read of buffer.length + 1 = 17 must be rejected.
     */
    private final byte[] buffer = new byte[16];

    @Before
    public void open() {
        assertTrue(usb.getHandle(0));
    }

    @After
    public void close() {
        usb.disposeHandle();
    }

    @Test
    public void absentDeviceAndClosedHandle() {
        assertFalse(usb.getHandle(1));
        // With the handle disposed, each call below must throw.
        usb.disposeHandle();
        assertThrows(UsbNoHandleException.class, () -> usb.sendData("AT"));
        assertThrows(UsbNoHandleException.class, () -> usb.UsbWrite(1, 1, buffer));
        assertThrows(UsbNoHandleException.class, () -> usb.UsbRead(1, 1, buffer));
    }

    @Test
    public void rawBytesComeBackInOrder() throws Exception {
        assertEquals(3, usb.UsbWrite(1, 3, new byte[] {7, 8, 9}));
        assertEquals(3, usb.UsbRead(1, buffer.length, buffer));
        assertArrayEquals(new byte[] {7, 8, 9}, Arrays.copyOf(buffer, 3));
        // Writing to stream 2 must be rejected.
        assertThrows(UsbBadParameterException.class, () -> usb.UsbWrite(2, 1, buffer));
        assertThrows(UsbBadParameterException.class, () -> usb.UsbRead(1, buffer.length + 1, buffer));
    }

    @Test
    public void sendDataEndsWithCrLf() throws Exception {
        usb.sendData("AT");
        // The two characters arrive as four bytes because CR and LF are appended.
        assertEquals(4, usb.UsbRead(1, buffer.length, buffer));
        assertArrayEquals("AT\r\n".getBytes(), Arrays.copyOf(buffer, 4));
    }

    @Test(timeout = 5000)
    public void replyFollowsAtOrTimesOut() throws Exception {
        // Thread count before the calls, to show that no worker thread outlives them.
        int threads = Thread.activeCount();
        // Only the text between '@' and CR LF comes back.
        assertEquals("reply", usb.sendAndReceiveData("noise@reply\r\nmore", 300));
        // No '@' arrives, so the 300 ms limit yields "Timeout".
        assertEquals("Timeout", usb.sendAndReceiveData("no reply", 300));
        assertEquals("no thread is left behind", threads, Thread.activeCount());
    }
}
