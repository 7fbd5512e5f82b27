/*
 * Checks the static helpers of XaeroWaypointSpec in isolation: tryOf filters and builds a spec,
 * stableId picks the waypoint key, fingerprint summarises a spec list, and shouldRebuild decides
 * from fingerprints and manager identity.
 */
package com.lorlelio.lock.client.integration;

import static com.lorlelio.lock.client.integration.XaeroWaypointSpec.Kind.DEPOT;
import static com.lorlelio.lock.client.integration.XaeroWaypointSpec.Kind.STATION;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class XaeroWaypointSpecTest {

	@Test
	void tryOfDropsInvalidAndOutOfRangeEntries() {
		assertTrue(XaeroWaypointSpec.tryOf(STATION, "1a", "A", false, 0, 0).isEmpty());
		// Integer.MAX_VALUE + 1L is a long one past the int range, so an x or z that would not fit
		// an int drops the entry.
		assertTrue(XaeroWaypointSpec.tryOf(STATION, "1a", "A", true, Integer.MAX_VALUE + 1L, 0).isEmpty());
		assertTrue(XaeroWaypointSpec.tryOf(STATION, "1a", "A", true, 0, Integer.MIN_VALUE - 1L).isEmpty());
		// 边界值本身在范围内；null 名字变成空串
		assertEquals(new XaeroWaypointSpec("station:1a", "", Integer.MAX_VALUE, Integer.MIN_VALUE, STATION),
				XaeroWaypointSpec.tryOf(STATION, "1a", null, true, Integer.MAX_VALUE, Integer.MIN_VALUE).orElseThrow());
	}

	@Test
	void stableIdTrimsHexIdAndFallsBackToANameAndPositionHash() {
		assertEquals("depot:1a", XaeroWaypointSpec.stableId(DEPOT, " 1a ", "A", 1, 2));
		// A blank hexId falls back to a hash of name and position, the same key the sync test
		// expects for Harbour.
		assertEquals("station:h4ba51342", XaeroWaypointSpec.stableId(STATION, "  ", "Harbour", -2048, 512));
		// A null hexId also falls back, and moving z from 512 to 513 changes the hash.
		assertNotEquals("station:h4ba51342", XaeroWaypointSpec.stableId(STATION, null, "Harbour", -2048, 513));
	}

	@Test
	void fingerprintIgnoresOrderAndKeepsFieldBoundaries() {
		XaeroWaypointSpec a = new XaeroWaypointSpec("station:1a", "A", 1, 2, STATION);
		XaeroWaypointSpec b = new XaeroWaypointSpec("depot:9f", "B", 3, 4, DEPOT);
		// Swapping the list order leaves the fingerprint unchanged.
		assertEquals(XaeroWaypointSpec.fingerprint(List.of(a, b)), XaeroWaypointSpec.fingerprint(List.of(b, a)));
		// 没有长度前缀时两者都会编码成 STATION|s:1|a|b|0|0
		assertNotEquals(XaeroWaypointSpec.fingerprint(List.of(new XaeroWaypointSpec("s:1|a", "b", 0, 0, STATION))),
				XaeroWaypointSpec.fingerprint(List.of(new XaeroWaypointSpec("s:1", "a|b", 0, 0, STATION))));
	}

	@Test
	void shouldRebuildNeedsAManagerAndAChange() {
		Object manager = new Object();
		// With no manager there is nothing to rebuild into, even though the fingerprint changed.
		assertFalse(XaeroWaypointSpec.shouldRebuild("new", null, "old", manager));
		// Neither the fingerprint nor the manager changed, so no rebuild.
		assertFalse(XaeroWaypointSpec.shouldRebuild("same", manager, "same", manager));
		assertTrue(XaeroWaypointSpec.shouldRebuild("new", manager, "old", manager));
		// 相等但不是同一个对象的 manager 也算换了
		assertTrue(XaeroWaypointSpec.shouldRebuild("same", new String("m"), "same", new String("m")));
	}
}
