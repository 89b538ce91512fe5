/*
 * An unchecked exception; the tests expect it for a bad stream number or read length.
 */
package usb;

public class UsbBadParameterException extends RuntimeException {
}
