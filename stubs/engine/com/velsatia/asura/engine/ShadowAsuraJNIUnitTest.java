package com.velsatia.asura.engine;

import com.velsatia.asura.unittests.AsuraJNIUnitTest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Engine stand-in: the JNI string self-test. As the native side does, it checks the strings it is
 * handed through AsuraJNIUnitTest's own compare methods, and returns the test string it asks
 * AsuraJNIUnitTest for.
 */
@Implements(AsuraJNIUnitTest.class)
public class ShadowAsuraJNIUnitTest
{
	@Implementation protected static boolean testJavaUnicodeStringNative(String xJavaString) { Engine.log("AsuraJNIUnitTest.testJavaUnicodeStringNative", xJavaString); return AsuraJNIUnitTest.testUnicodeCharString(xJavaString); }
	@Implementation protected static boolean testJavaUTF8StringNative(String xJavaString) { Engine.log("AsuraJNIUnitTest.testJavaUTF8StringNative", xJavaString); return AsuraJNIUnitTest.testUTF8String(xJavaString); }
	@Implementation protected static String testReturnedJavaStringNative() { Engine.log("AsuraJNIUnitTest.testReturnedJavaStringNative"); return ReflectionHelpers.callStaticMethod(AsuraJNIUnitTest.class, "getTestUnicodeJavaString"); }
}
