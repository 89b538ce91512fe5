/* Stand-in for the native library usbcpp and the USB device behind it, neither of which can be had
 * here. It plays one attached device, number 0, that loops back what is written to data stream 1
 * so that it is read back, in order, from stream 1. Statuses: -10 no handle, -1 a stream other
 * than 1, -2 a count below 0 or past the buffer's length. */
#include <jni.h>
#include <string.h>

static jint handle = 0;
static jbyte queue[4096];
static jint queued = 0;

static jint check(JNIEnv *env, jint dataStream, jint count, jbyteArray buffer)
{
    if (!handle)
        return -10;
    if (dataStream != 1)
        return -1;
    if (!buffer || count < 0 || count > (*env)->GetArrayLength(env, buffer))
        return -2;
    return 0;
}

JNIEXPORT jint JNICALL Java_usb_USB_openHandle(JNIEnv *env, jobject self, jint deviceNumber)
{
    if (deviceNumber != 0)
        return 0;
    handle = 1;
    queued = 0;
    return handle;
}

JNIEXPORT void JNICALL Java_usb_USB_closeHandle(JNIEnv *env, jobject self)
{
    handle = 0;
}

JNIEXPORT jint JNICALL Java_usb_USB_Write(JNIEnv *env, jobject self, jint dataStream, jint count, jbyteArray buffer)
{
    jint status = check(env, dataStream, count, buffer);
    if (status)
        return status;
    if (count > (jint) sizeof queue - queued)
        count = sizeof queue - queued;
    (*env)->GetByteArrayRegion(env, buffer, 0, count, queue + queued);
    queued += count;
    return count;
}

JNIEXPORT jint JNICALL Java_usb_USB_Read(JNIEnv *env, jobject self, jint dataStream, jint count, jbyteArray buffer)
{
    jint status = check(env, dataStream, count, buffer);
    if (status)
        return status;
    if (count > queued)
        count = queued;
    (*env)->SetByteArrayRegion(env, buffer, 0, count, queue);
    queued -= count;
    memmove(queue, queue + count, queued);
    return count;
}
