package com.velsatia.asura.engine;

import com.velsatia.asura.AsuraAlarmSystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Engine stand-in: AsuraAlarmSystem's native methods (see Engine). */
@Implements(AsuraAlarmSystem.class)
public class ShadowAsuraAlarmSystem
{
	@Implementation protected static void alarmCallback(int iHandle, byte[] abChunkData) { Engine.log("AsuraAlarmSystem.alarmCallback", iHandle, abChunkData); }
	@Implementation protected static String getAlarmTitle() { return "Asura"; }
}
