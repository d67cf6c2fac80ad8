/*
 * Writes LockInfo to its XML form and reads it back, including numbers that do not parse and blank
 * input.
 */
package ru.org.dalbemex.idm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * LockInfo XML.
 */
public class LockInfoTest {

	@Test
	public void marshalAndUnmarshal() {
		LockInfo info = new LockInfo();
		info.InvalidCount = 3;
		info.LockedoutAt = 1000;
		info.ActualLockoutDuration = 600000;
		info.notify = true;
		String xml = info.marshal();
		// Every field is written, LastInvalidAt too, even when it was never set.
		assertEquals("<InvalidPassword><InvalidCount>3</InvalidCount><LastInvalidAt>0</LastInvalidAt><LockedoutAt>1000</LockedoutAt><ActualLockoutDuration>600000</ActualLockoutDuration><notify>true</notify></InvalidPassword>", xml);
		LockInfo read = LockInfo.unmarshal(xml);
		assertEquals(3, read.InvalidCount);
		// The lock end is LockedoutAt plus ActualLockoutDuration: 1000 + 600000 = 601000.
		assertEquals(601000, read.getLockedoutTo().getTime());
		assertEquals(true, read.notify);
	}

	@Test
	public void badNumbersAndBlank() {
		// Numbers are read like Long.decode: "010" is octal 8 and "0x10" is hex 16, and an
		// unparsable count becomes 0.
		LockInfo read = LockInfo.unmarshal("<InvalidPassword><InvalidCount>x</InvalidCount><LockedoutAt>010</LockedoutAt><ActualLockoutDuration>0x10</ActualLockoutDuration></InvalidPassword>");
		assertEquals(0, read.InvalidCount);
		assertEquals(8, read.LockedoutAt);
		assertEquals(16, read.ActualLockoutDuration);
		// Blank XML yields an empty LockInfo, not an error.
		assertEquals(0, LockInfo.unmarshal(" ").LockedoutAt);
	}
}
