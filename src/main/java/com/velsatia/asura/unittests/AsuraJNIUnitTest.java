package com.velsatia.asura.unittests;

//##################################################################################################################
//
//	Unit tests for passing strings between Java and native code over JNI.
//
//==================================================================================================================

public class AsuraJNIUnitTest
{
	//------------------------------------------------------------------------------------------------------------------
	//
	//	These 2 strings are used in the unit tests methods
	//
	private static final String xTEST_UTF8_STRING		= "Asura_Android_JNI_String Unit Test (UTF-8)"		;
	private static final String xTEST_UNICODE_STRING	= "Asura_Android_JNI_String Unit Test (Unicode)"	;

	//------------------------------------------------------------------------------------------------------------------
	//
	//	These two methods check the xUTF8String or xUnicodeString contents match corresponding Java string
	//
	public static boolean testUTF8String(String xUTF8String)
	{
		// compareTo returns 0 only for identical character sequences; a null argument throws
		// rather than returning false.
		return (xUTF8String.compareTo(xTEST_UTF8_STRING)==0);
	}
	
	public static boolean testUnicodeCharString(String xUnicodeString)
	{
		return (xUnicodeString.compareTo(xTEST_UNICODE_STRING)==0);
	}
	
	//------------------------------------------------------------------------------------------------------------------
	//
	//	This method passes a Unicode Java string to native method to check.
	//
	public static boolean testJavaUnicodeString()
	{
		// The native side receives the Unicode constant and reports whether it decoded it to the
		// expected text.
		return testJavaUnicodeStringNative( xTEST_UNICODE_STRING );
	}

	private static native boolean testJavaUnicodeStringNative(String xJavaString);

	
	//------------------------------------------------------------------------------------------------------------------
	//
	//	This method passes a UTF Java string to native method to check.
	//
	public static boolean testJavaUTF8String()
	{
		return testJavaUTF8StringNative( xTEST_UTF8_STRING );
	}

	private static native boolean testJavaUTF8StringNative(String xJavaString);

	//------------------------------------------------------------------------------------------------------------------
	//
	// Test strings handed to native code on request.
	//
	private static String getTestJavaString()
	{
		return xTEST_UTF8_STRING;
	}

	//------------------------------------------------------------------------------------------------------------------
	private static String getTestUnicodeJavaString()
	{
		return xTEST_UNICODE_STRING;
	}

	//------------------------------------------------------------------------------------------------------------------
	//
	// This method gets a string returned from native as Unicode string.
	//
	public static boolean testReturnedNativeJavaString()
	{
		// Native result is compared with the Unicode constant; a null return from native throws
		// NullPointerException here.
		return (testReturnedJavaStringNative().compareTo(getTestUnicodeJavaString()) == 0);
	}

	public static native String testReturnedJavaStringNative();
}
//##################################################################################################################
