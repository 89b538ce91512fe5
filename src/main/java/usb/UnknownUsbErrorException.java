/*
 * An unchecked exception type with no fields or constructors of its own.
 */
package usb;

public class UnknownUsbErrorException extends RuntimeException {
}
