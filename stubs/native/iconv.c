/*
 * Stand-in for the native "iconv" library that CameraFragment loads (System.loadLibrary("iconv")).
 * On the device it is the character-set converter shipped beside the ZBar barcode decoder; here
 * decoding is done in Java by the net.sourceforge.zbar stand-in (zxing), so this library only has
 * to load. It tells the JVM which JNI version it was built for (JNI_VERSION_1_6) and holds no
 * other code.
 */
int JNI_OnLoad(void *vm, void *reserved)
{
    (void) vm;
    (void) reserved;
    return 0x00010006;
}
