/*
 * Turns the MTR client's station and depot data into Xaero waypoints, driven by tick() from the
 * client loop. On every 40th tick, refresh() collects specs, fingerprints them and asks
 * XaeroReflection for the current manager. It rebuilds only when the fingerprint or the manager's
 * identity differs from the last fully successful rebuild; a rebuild clears both origins and then
 * re-adds every spec. The cache is written only after every add succeeds, so a partial rebuild is
 * retried on the next refresh. reset() clears this cache and the reflection state together.
 */
package com.lorlelio.lock.client.integration;

import com.lorlelio.lock.Mtrlock;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.mtr.core.data.Depot;
import org.mtr.core.data.Position;
import org.mtr.core.data.Station;
import org.mtr.mod.client.MinecraftClientData;

/**
 * 把 mtr 站/厂当前快照转换成 Xaero waypoint（运行时由 {@link XaeroReflection} 探测
 * Xaero 是否安装——未装则整条通路静默跳过）。
 *
 * <h3>实现细节</h3>
 * <ul>
 *   <li><b>节流</b>：内部 tick 计数器，每 {@link #REFRESH_INTERVAL_TICKS} 个 tick
 *       才做一次完整对账。</li>
 *   <li><b>脏检测</b>：用"已生成 waypoint 列表的指纹（{@link #lastFingerprint}）+
 *       manager 引用"作为 cache key。两者都没变时，整条刷新路径直接短路。</li>
 *   <li><b>不重建</b>：成功的全量重建结束后刷新指纹，下次进入同一指纹时不再重复
 *       clear/add Xaero Waypoint。</li>
 *   <li><b>断路</b>：{@link XaeroReflection#isDisabled()} 为 true 后
 *       每次 {@link #tick} 仅一次布尔判断就返回，没有任何 mtr 数据遍历。</li>
 * </ul>
 */
@Environment(EnvType.CLIENT)
public final class XaeroWaypointBridge {

	/** 全量对账节流间隔（tick 数；40 tick = 2 秒）。 */
	private static final int REFRESH_INTERVAL_TICKS = 40;

	private static final String LOG_TAG = "[mtrlock][xaero]";

	/** 全局 tick 计数器，模 {@link #REFRESH_INTERVAL_TICKS} 决定是否做一次对账。 */
	private static int tickCounter;
	/** 上一次成功重建时记录的 waypoint spec 列表指纹。 */
	private static String lastFingerprint;
	/** 上一次成功重建时的 manager 引用；与当次不同时必须重建。 */
	private static Object lastManager;

	/** 是否有过一次成功的重建。 */
	private static boolean lastSuccess = false;

	private XaeroWaypointBridge() {
	}

	// ==================== 公共 API ====================

	/**
	 * 客户端 tick 入口。每 tick 调一次（实际只在节流边界做事）。
	 * <p>
	 * 完全 swallow 异常——任何集成层问题都不能影响主循环。
	 */
	public static void tick() {
		try {
			// Checked before the increment, so the counter stays frozen while the integration is
			// disabled.
			if (XaeroReflection.isDisabled()) return;
			tickCounter++;
			// Example: after reset() the counter is 0; ticks 1 to 39 return here, and the 40th and
			// 80th call refresh().
			if (tickCounter % REFRESH_INTERVAL_TICKS != 0) return;
			refresh();
		} catch (Throwable t) {
			// 永远不能让集成问题把客户端主循环打死
			Mtrlock.LOGGER.warn(LOG_TAG + " tick 异常（静默）", t);
		}
	}

	/**
	 * 清空 tick 计数器、脏检测缓存、反射状态。
	 */
	public static void reset() {
		tickCounter = 0;
		lastFingerprint = null;
		lastManager = null;
		lastSuccess = false;
		XaeroReflection.reset();
	}

	// ==================== 内部编排 ====================

	private static void refresh() {
		try {
			// Without client data, the refresh is skipped and the cache is left as it was.
			MinecraftClientData data = MinecraftClientData.getInstance();
			if (data == null) return;

			// Specs are collected and fingerprinted even when the manager turns out to be null.
			List<XaeroWaypointSpec> nextSpecs = collectSpecs(data);
			String nextFingerprint = XaeroWaypointSpec.fingerprint(nextSpecs);
			Object manager = XaeroReflection.currentManager();
			// On the first refresh after reset(), lastFingerprint is null, so even an empty list
			// (fingerprint "") triggers a rebuild that clears both origins.
			if (!XaeroWaypointSpec.shouldRebuild(nextFingerprint, manager,
					lastFingerprint, lastManager)) {
				// manager 不可用，或指纹未变且 manager 引用一致——无需对账
				return;
			}

			boolean ok = true;
			// 先清空本插件的两个 origin（两个都尝试）；任一失败则本轮放弃，下轮 tick 再试
			ok &= XaeroReflection.clearOrigin(manager, XaeroWaypointSpec.Kind.STATION.originPath);
			ok &= XaeroReflection.clearOrigin(manager, XaeroWaypointSpec.Kind.DEPOT.originPath);
			if (!ok) return;

			for (XaeroWaypointSpec spec : nextSpecs) {
				// Stops at the first failed add; the waypoints added so far stay in Xaero until
				// the next rebuild clears them.
				if (!XaeroReflection.addWaypoint(manager, spec.kind().originPath, spec)) {
					ok = false;
					break;
				}
			}

			if (ok) {
				// 全部写入成功才记录指纹与 manager
				lastFingerprint = nextFingerprint;
				// Stored by identity, so a new manager instance forces a rebuild even when the
				// fingerprint is unchanged.
				lastManager = manager;
				lastSuccess = true;
				if (Mtrlock.LOGGER.isDebugEnabled()) {
					Mtrlock.LOGGER.debug(LOG_TAG + " 重建完成: " + nextSpecs.size() + " 个 waypoint");
				}
			}
			// 失败：不更新指纹 → 下轮 tick 还会进入这里的重建分支，自动重试。
		} catch (Throwable t) {
			Mtrlock.LOGGER.warn(LOG_TAG + " refresh 异常（静默）", t);
		}
	}

	/**
	 * 从 {@link MinecraftClientData} 收集合法 station / depot 的 waypoint spec 列表。
	 * {@code isValid()==false} 的项被跳过；坐标超出 int 范围（或无中心点）的项会被
	 * {@link XaeroWaypointSpec#tryOf} 剔除。
	 */
	private static List<XaeroWaypointSpec> collectSpecs(MinecraftClientData data) {
		List<XaeroWaypointSpec> out = new ArrayList<>();

		if (data.stations != null) {
			for (Station station : data.stations) {
				if (station == null) continue;
				try {
					boolean valid = station.isValid();
					if (!valid) continue;
					Position center = station.getCenter();
					// Long.MIN_VALUE lies below the int range, so tryOf() drops any station that
					// has no center.
					long x = center == null ? Long.MIN_VALUE : center.getX();
					long z = center == null ? Long.MIN_VALUE : center.getZ();
					// valid is always true at this point because invalid stations were skipped
					// above; any exception thrown for this station skips only this station.
					XaeroWaypointSpec.tryOf(XaeroWaypointSpec.Kind.STATION, station.getHexId(),
							station.getName(), valid, x, z)
							.ifPresent(out::add);
				} catch (Throwable ignored) {
					// 单项异常不影响整轮
				}
			}
		}
		// Depots are added after stations; the fingerprint does not depend on this order, but the
		// order of adds into Xaero does.
		if (data.depots != null) {
			for (Depot depot : data.depots) {
				if (depot == null) continue;
				try {
					boolean valid = depot.isValid();
					if (!valid) continue;
					Position center = depot.getCenter();
					long x = center == null ? Long.MIN_VALUE : center.getX();
					long z = center == null ? Long.MIN_VALUE : center.getZ();
					XaeroWaypointSpec.tryOf(XaeroWaypointSpec.Kind.DEPOT, depot.getHexId(),
							depot.getName(), valid, x, z)
							.ifPresent(out::add);
				} catch (Throwable ignored) {
				}
			}
		}
		return out;
	}
}
