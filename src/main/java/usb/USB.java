/*
 * Wraps a native USB library behind Java methods. A handle is opened by device number and released
 * with disposeHandle, and writes and reads go through native calls whose negative status codes are
 * turned into exceptions. sendData frames a string with CR LF. sendAndReceiveData sends that
 * string, then polls reads until a line that follows an '@' byte ends or a timer thread sets the
 * shared timeout flag.
 */
package usb;

import java.util.Timer;
import java.util.TimerTask;

public class USB {
    // Load native library
    static {
         // Runs once when the class is initialised, before any native method can be called.
         System.loadLibrary("usbcpp");
     }

    private native int  openHandle(int deviceNumber);
    private native void closeHandle();
    private native int  Write(int dataStream, int noOfBytesToWrite, byte[] bufferWithValuesToWrite);
    private native int  Read(int dataStream, int noOfBytesToRead, byte[] bufferWithValuesToRead);

    /**
     * Volatile because the timer thread writes it while the polling loop in sendAndReceiveData
     * reads it.
     */
    volatile boolean timeIsUp = false;
    private TimerTask timeoutTimerTask = null;
    /**
     * Passing true makes the timer thread a daemon, so a pending timeout does not keep the JVM
     * alive. One timer serves every call on this instance.
     */
    private final Timer timeoutTimer = new Timer(true);

    public boolean getHandle(int device_number){
        boolean value = false;
        // Only a strictly positive result counts as success; zero or any negative value gives
        // false.
        if(openHandle(device_number) > 0)
        {
          value = true;
        }
        return value;
    }

    public void disposeHandle()
    {
        closeHandle();
    }

    public int UsbWrite(int dataStream, int noOfBytesToWrite, byte[] bufferWithValuesToWrite)
        throws UsbNoHandleException, UsbBadParameterException, UnknownUsbErrorException
    {
        //Write a message
        int status = Write(dataStream, noOfBytesToWrite, bufferWithValuesToWrite);

        // Statuses -4 to -1 and -16 to -12 mean a bad parameter. For example, -3 and -12 throw
        // here, while -11 falls through.
        if(((-4 <= status) & (status < 0)) | ((-16 <= status) & (status < -11)))
        {
                throw new UsbBadParameterException();
        }
        else if (status == -10)
        {
                throw new UsbNoHandleException();
        }
        else if (status == -100)
        {
                throw new UnknownUsbErrorException();
        }
        // Byte counts and unmapped negatives such as -5 or -11 are returned unchanged for the
        // caller to judge.
        return status;
    }

    public int UsbRead(int dataStream, int noOfBytesToRead, byte[] bufferWithValuesToRead)
        throws UsbNoHandleException, UsbBadParameterException, UnknownUsbErrorException
    {
        int status = Read(dataStream, noOfBytesToRead, bufferWithValuesToRead);
        
        // Uses the same status mapping as UsbWrite.
        if(((-4 <= status) & (status < 0)) | ((-16 <= status) & (status < -11)))
        {
                throw new UsbBadParameterException();
        }
        else if (status == -10)
        {
                throw new UsbNoHandleException();
        }
        else if (status == -100)
        {
                throw new UnknownUsbErrorException();
        }
        return status;
    }

    /** Sends a message to the device via the <code>UsbWrite</code> method,
     *	terminated with <code>CR LF</code>.
     *
     * @param messageToBeSent Message to be sent to the device
     */
    public void sendData(String messageToBeSent)
            throws UsbNoHandleException
    {
        int status = 0;
        // Uses the platform default charset. For example, "AT" gives 2 bytes, and 4 bytes are sent
        // once CR LF is added.
        byte[] valuesToBeWritten = messageToBeSent.getBytes();
        byte[] finalValuesToBeWritten = new byte[valuesToBeWritten.length+2];
        byte[] crLfToBeWritten = {0x0d, 0x0a};

        //copy source arrays in
        System.arraycopy(valuesToBeWritten, 0, finalValuesToBeWritten,0,valuesToBeWritten.length);
        System.arraycopy(crLfToBeWritten, 0, finalValuesToBeWritten,valuesToBeWritten.length, crLfToBeWritten.length);

        status = UsbWrite(0x01, finalValuesToBeWritten.length,finalValuesToBeWritten);

        if(status == -10)
        {
                throw new UsbNoHandleException();
        }
    }

    public String sendAndReceiveData(String messageToBeSent, int timeOutValue)
            throws UsbNoHandleException
    {
        int status = 0;
        String responseMessage = "";
        byte[] valuesRead = new byte[256];
        boolean atFound = false;
        boolean endOfMessageDetected = false;

        sendData(messageToBeSent);
        //waiting to receive result
        timeIsUp = false;
        startTimer(timeOutValue);
        
        // Polls reads back to back without pausing until a line ends or the timer fires.
        while (!endOfMessageDetected && !timeIsUp)
        {
            //Receiving a string back

            try
            {
                // atFound and responseMessage persist across reads, so a reply can span several
                // read calls.
                status = UsbRead(0x01, valuesRead.length,valuesRead);

                for (int i = 0; i < status; i++)
                {
                    if (status > 0){
                    // only string after @ will be captured EOL being indicated by \n or \r
                    if(atFound)
                    {
                        if((valuesRead[i] == '\r')|(valuesRead[i] == '\n'))
                        {
                            endOfMessageDetected = true;
                            // Cancelling keeps this task from firing later and setting timeIsUp
                            // after a reply has already arrived.
                            timeoutTimerTask.cancel();
                            // Leaves only the for loop; the while loop then ends because
                            // endOfMessageDetected is set.
                            break;
                        }
                        else
                            responseMessage = responseMessage + (char) valuesRead[i];
                    }
                    else
                    {
                        // Bytes before the first '@' are dropped and the '@' itself is not stored.
                        // Any later '@' is kept as text.
                        if(valuesRead[i] == '@')
                        {
                            atFound = true;
                        }
                    }
                    }
                }
            }
            catch (UsbNoHandleException Ex)
            {
                //generally ignore any response and continue
            }
        }

        // On timeout, any partial text already gathered is replaced by the literal "Timeout".
        if(!endOfMessageDetected && timeIsUp)
        {
            responseMessage = "Timeout";
        }
        
        return responseMessage;
    }

    private void startTimer(long waitForResponseTime)
    {
        // Each call creates a new task and overwrites the field, which sendAndReceiveData cancels
        // on success.
        timeoutTimerTask = new TimerTask()
        {
            @Override
            public void run()
            {
                timeIsUp = true;
            }
        };
        // The delay is in milliseconds, and every call schedules on this instance's daemon Timer.
        timeoutTimer.schedule(timeoutTimerTask, waitForResponseTime);

    }


}
