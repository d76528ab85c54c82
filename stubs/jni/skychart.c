/*
 * Stand-in for the native sky engine library "skychart" (not part of this project and not rebuilt).
 * It implements the project's own native methods, computing in place or handing on to the Java
 * stand-in classes in stubs/java.
 */
#include <jni.h>
