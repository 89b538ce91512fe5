/*
 * A checked exception that the tests expect when I/O follows disposeHandle.
 */
package usb;

public class UsbNoHandleException extends Exception {
}
