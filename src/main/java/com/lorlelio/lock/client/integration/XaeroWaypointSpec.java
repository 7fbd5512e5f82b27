/*
 * Immutable description of one waypoint, plus the pure helpers the bridge relies on, none of which
 * touch Xaero. tryOf() range-checks MTR coordinates and builds a spec with a stable id.
 * fingerprint() turns a spec list into a string that does not depend on list order.
 * shouldRebuild() compares that string and the manager's identity against the values from the last
 * rebuild.
 */
package com.lorlelio.lock.client.integration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * mtrlock 准备注入 Xaero waypoint 的"声明式描述"——纯数据 record，不直接依赖 Xaero API。
 *
 * <p>解析/清洗/排序逻辑都在这里。
 *
 * <h3>stableId 的设计</h3>
 * <ul>
 *   <li>优先用 mtr 的 {@code hexId}：站/厂改名后 id 不变。</li>
 *   <li>hexId 缺失时，退化为 {@code kind:hash(name, x, z)}，作为兜底。</li>
 * </ul>
 */
@Environment(EnvType.CLIENT)
public record XaeroWaypointSpec(
		String id,
		String name,
		int x,
		int z,
		Kind kind
) {

	/** waypoint Y 占位值。 */
	public static final int WAYPOINT_Y = 64;

	/**
	 * Each kind has its own origin path, used as the Identifier path under the mtrlock namespace,
	 * so stations and depots are cleared as separate origins.
	 */
	@Environment(EnvType.CLIENT)
	public enum Kind {
		STATION("站", "GOLD", "xaero_stations"),
		DEPOT("厂", "AQUA", "xaero_depots");

		/** 对应的 Xaero {@code WaypointColor} 枚举名。 */
		public final String colorName;
		/** Xaero waypoint 的符号，一眼分辨是站/厂。 */
		public final String symbol;
		/** Xaero origin 的 path 部分（作为 {@code Identifier.path}，搭配 namespace 区分 kind）。 */
		public final String originPath;

		/**
		 * The parameter order (symbol, colorName, originPath) differs from the field declaration
		 * order, so the enum constants above follow this order.
		 */
		Kind(String symbol, String colorName, String originPath) {
			this.symbol = symbol;
			this.colorName = colorName;
			this.originPath = originPath;
		}
	}

	/**
	 * 紧凑构造参数校验。同时把 null 名字规范化为空串。
	 */
	public XaeroWaypointSpec {
		// A null id or kind throws NullPointerException at construction; afterwards name is never
		// null.
		Objects.requireNonNull(id, "id");
		Objects.requireNonNull(kind, "kind");
		if (name == null) name = "";
	}

	/**
	 * 生成稳定 ID。优先用 mtr 的 hexId（重命名后 stable）；找不到再用 name+coord hash。
	 */
	public static String stableId(Kind kind, String hexId, String name, int x, int z) {
		// hexId is trimmed, so a whitespace-only value counts as missing.
		String h = hexId == null ? "" : hexId.trim();
		if (!h.isEmpty()) {
			// Example: STATION with hexId " 1a " gives "station:1a".
			return kind.name().toLowerCase() + ":" + h;
		}
		String n = name == null ? "" : name;
		// String and Integer hashes are deterministic, so the same name and coordinates always
		// give the same fallback id.
		return kind.name().toLowerCase() + ":h" + Integer.toHexString(Objects.hash(n, x, z));
	}

	/**
	 * 把 mtr 的 station/depot 视图转换为 waypoint spec。返回 empty 表示项非法：
	 * 坐标越 int 范围，或 isValid 为 false。
	 *
	 * <p>{@code hexId} 用于生成跨重命名稳定的 {@link #id()}；传 null/空串时退化为 hash(name, x, z)。
	 */
	public static Optional<XaeroWaypointSpec> tryOf(
			Kind kind, String hexId, String name, boolean valid, long x, long z) {
		if (!valid) return Optional.empty();
		// The check runs on the long value before the cast, so the casts below never wrap; for
		// example, x = 3000000000 returns empty.
		if (x < Integer.MIN_VALUE || x > Integer.MAX_VALUE) return Optional.empty();
		if (z < Integer.MIN_VALUE || z > Integer.MAX_VALUE) return Optional.empty();
		String n = name == null ? "" : name;
		int xi = (int) x;
		int zi = (int) z;
		return Optional.of(new XaeroWaypointSpec(stableId(kind, hexId, n, xi, zi), n, xi, zi, kind));
	}

	/**
	 * 没有 hexId 时的重载。拿到 mtr hexId 时应优先调用上面带 hexId 的重载。
	 */
	public static Optional<XaeroWaypointSpec> tryOf(Kind kind, String name, boolean valid, long x, long z) {
		return tryOf(kind, null, name, valid, x, z);
	}

	/**
	 * 对一组 specs 做确定性指纹（逐项编码、排序后按换行拼接），用作脏检测 cache key。
	 * 集合为空或 null 时返回空串。
	 */
	public static String fingerprint(Collection<XaeroWaypointSpec> specs) {
		// null and an empty collection both give "", which shouldRebuild() still treats as
		// different from a null previous fingerprint.
		if (specs == null || specs.isEmpty()) return "";
		List<String> parts = new ArrayList<>(specs.size());
		for (XaeroWaypointSpec s : specs) {
			parts.add(encode(s));
		}
		// 排序保证指纹稳定（输入顺序不同不影响指纹）
		Collections.sort(parts);
		return String.join("\n", parts);
	}

	/**
	 * waypoint 字段编码。
	 * <p>字符串字段采用"长度前缀 + 冒号"编码，字段边界可分辨。
	 */
	private static String encode(XaeroWaypointSpec s) {
		StringBuilder sb = new StringBuilder();
		sb.append(s.kind.name()).append('|');
		appendField(sb, s.id).append('|');
		appendField(sb, s.name).append('|');
		// Example: a STATION spec with id "station:1a", name "Foo", x 5 and z -3 encodes as
		// "STATION|10:station:1a|3:Foo|5|-3".
		sb.append(s.x).append('|').append(s.z);
		return sb.toString();
	}

	private static StringBuilder appendField(StringBuilder sb, String v) {
		String nv = v == null ? "" : v;
		// The length prefix keeps a '|' inside a value unambiguous; for example, "a|b" is written
		// as "3:a|b".
		return sb.append(nv.length()).append(':').append(nv);
	}

	/**
	 * 统一的"该不该重建"判定：manager 不可用时不重建；否则指纹或 manager 引用变化时重建。
	 */
	public static boolean shouldRebuild(
			String currentFingerprint, Object currentManager,
			String prevFingerprint, Object prevManager) {
		// A null manager means no rebuild, so nothing is cleared or recorded and the next refresh
		// asks again.
		if (currentManager == null) return false;
		// Managers are compared with != (identity), not equals().
		return !Objects.equals(currentFingerprint, prevFingerprint)
				|| currentManager != prevManager;
	}
}
