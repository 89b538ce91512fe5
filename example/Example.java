package example;

import usb.USB;

/** Opens the device numbered by the first argument, sends the second and prints the reply. */
public class Example {
    public static void main(String[] args) throws Exception {
        int deviceNumber = Integer.parseInt(args[0]);
        USB usb = new USB();
        if (!usb.getHandle(deviceNumber)) {
            System.out.println("No device " + deviceNumber);
            return;
        }
        System.out.println(usb.sendAndReceiveData(args[1], 1000));
        usb.disposeHandle();
    }
}
