/*
 * Reaches Xaero Minimap's third-party waypoint manager purely through reflection, so the client
 * runs whether or not that mod is installed. A synchronized, lazy initialize() resolves every
 * class, method, constructor and enum constant once and caches them in static fields; it walks the
 * getter chain using each method's declared return type. currentManager(), clearOrigin() and
 * addWaypoint() each call initialize() before doing any work. Callers take the manager from
 * currentManager() and pass it to the other two. Shared volatile flags gate everything: a missing
 * class, a failed lookup or too many call failures in a row set disabled, and it stays set until
 * reset() clears all state.
 */
package com.lorlelio.lock.client.integration;

import com.lorlelio.lock.Mtrlock;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.util.Identifier;

/**
 * mtrlock 与 Xaero Minimap 的纯反射通信层。
 *
 * <h3>为什么用反射</h3>
 * mtrlock 客户端运行时可能与 Xaero Minimap 同装，也可能不装。全部通过反射访问后：
 * 装了就用，没装则一切调用 no-op。
 *
 * <h3>反射链</h3>
 * <pre>
 * BuiltInHudModules.MINIMAP
 *   -> HudModule.getCurrentSession()
 *      -> session.getWorldManager()
 *         -> worldManager.getCurrentWorld()
 *            -> world.getContainer()
 *               -> container.getThirdPartyWaypointManager()
 *                  -> thirdPartyManager.clearOrigin(Identifier)              // 一次清空整个 origin
 *                  -> thirdPartyManager.get(Identifier) : Waypoints
 *                     -> wps.add(String id, Waypoint wp)
 * </pre>
 *
 * <h3>安全策略</h3>
 * <ul>
 *   <li>任意 {@link Throwable} 一律捕获，绝不抛到主循环。</li>
 *   <li>Xaero 类不存在 → {@code disabled = true}，后续直接 no-op。</li>
 *   <li>反射查找失败 → 记录一次警告并停用。</li>
 *   <li>连续 {@link #MAX_CONSECUTIVE_CALL_FAILURES} 次运行时调用失败 → 自动降级为 disabled。</li>
 *   <li>反射查找只在首次进入任一公共入口时执行，成功后缓存。</li>
 * </ul>
 */
@Environment(EnvType.CLIENT)
public final class XaeroReflection {

	private static final String LOG_TAG = "[mtrlock][xaero]";

	/** 连续失败达到此值 → 自动进入 disabled 状态。 */
	private static final int MAX_CONSECUTIVE_CALL_FAILURES = 5;

	/** 与 Xaero 的 origin 隔离命名空间。所有 waypoint 投到这个 namespace 下，便于整体清理。 */
	private static final String IDENTIFIER_NAMESPACE = "mtrlock";

	// ==================== 状态 ====================

	/** true → 已停用，直到 {@link #reset()}。 */
	private static volatile boolean disabled;
	/** true → 已经打过一次错误日志，避免日志洪水。 */
	private static volatile boolean warned;
	/** true → 反射元数据已成功缓存。 */
	private static volatile boolean initialized;
	/** 当前连续失败次数。达到 {@link #MAX_CONSECUTIVE_CALL_FAILURES} 时停用。 */
	private static int consecutiveCallFailures;

	// ==================== 缓存的反射元数据 ====================

	private static Class<?> clsMinimap;            // xaero.hud.minimap.BuiltInHudModules
	/**
	 * getDeclaredField only finds a field declared directly on BuiltInHudModules; it is read as a
	 * static field with a null target.
	 */
	private static Field fldMinimap;               // BuiltInHudModules.MINIMAP

	/**
	 * The next lookup's owner class comes from this method's declared return type, so the chain
	 * follows static types, not runtime ones.
	 */
	private static Method mGetSession;             // HudModule.getCurrentSession()
	private static Method mGetWorldManager;        // session.getWorldManager()
	private static Method mGetCurrentWorld;        // worldManager.getCurrentWorld()
	private static Method mGetContainer;           // world.getContainer()

	/** 第三方 waypoint 管理器，通过 container.getThirdPartyWaypointManager() 取得。 */
	private static Method mGetTpManager;           // container.getThirdPartyWaypointManager()
	private static Method mClearOrigin;            // manager.clearOrigin(Identifier)
	private static Method mGetWps;                 // manager.get(Identifier) : Waypoints
	private static Method mAddWp;                  // Waypoints.add(String, Waypoint)
	/**
	 * After a successful initialize(), exactly one of ctorWp9 and ctorWp7 is non-null, and
	 * newWaypoint() chooses its path by testing ctorWp9.
	 */
	private static Constructor<?> ctorWp9;         // Waypoint(x,y,z,name,symbol,color,purpose,boolean,boolean) 九参构造器
	private static Constructor<?> ctorWp7;         // Waypoint(x,y,z,name,symbol,color,purpose) 七参（回退路径）
	/**
	 * Resolved only on the 7-argument path; otherwise left null.
	 */
	private static Method mSetTemporary;           // Waypoint.setTemporary(boolean)（仅七参构造回退需要）
	private static Method mSetYIncluded;           // Waypoint.setYIncluded(boolean)（仅七参构造回退需要）

	/**
	 * Resolved by name through Enum.valueOf during initialize().
	 */
	private static Object enumGold;                // WaypointColor.GOLD
	private static Object enumAqua;                // WaypointColor.AQUA
	private static Object enumNormal;              // WaypointPurpose.NORMAL

	private static Class<?> clsIdentifier;
	/**
	 * Each clearOrigin()/addWaypoint() call builds a fresh Identifier from this constructor,
	 * always in the "mtrlock" namespace.
	 */
	private static Constructor<?> ctorIdentifier;  // Identifier(String ns, String path)

	private XaeroReflection() {}

	// ==================== 公共 API ====================

	/**
	 * 获取当前活跃 {@code container.getThirdPartyWaypointManager()}。
	 *
	 * @return manager 或 null（被禁用 / 初始化失败 / 当前无 minimap 会话 / 任何链路返回 null）
	 */
	public static Object currentManager() {
		// Checked before initialize(), so a disabled integration costs one volatile read and never
		// takes the class lock.
		if (disabled) {
			return null;
		}
		if (!initialize()) {
			return null;
		}
		try {
			Object module = fldMinimap.get(null);
			// A null at any link means there is no active session or world yet; it returns null
			// without counting a failure or resetting the counter.
			if (module == null) {
				return null;
			}
			Object session = mGetSession.invoke(module);
			if (session == null) {
				return null;
			}
			Object worldManager = mGetWorldManager.invoke(session);
			if (worldManager == null) {
				return null;
			}
			Object currentWorld = mGetCurrentWorld.invoke(worldManager);
			if (currentWorld == null) {
				return null;
			}
			Object container = mGetContainer.invoke(currentWorld);
			if (container == null) {
				return null;
			}
			Object manager = mGetTpManager.invoke(container);
			if (manager == null) {
				return null;
			}
			// Only a complete walk resets the counter, so failures broken up by successes never
			// reach the disable limit.
			consecutiveCallFailures = 0;
			return manager;
		} catch (Throwable t) {
			// Any throwable here counts, including an InvocationTargetException wrapping an
			// exception thrown inside Xaero.
			onCallFailure("currentManager", t);
			return null;
		}
	}

	/**
	 * 清空指定 origin 下的所有 waypoint。
	 *
	 * @return true → 调用成功；false → 不可用或调用失败（此时不应继续添加）
	 */
	public static boolean clearOrigin(Object manager, String originPath) {
		// A null manager returns false without touching the failure counter.
		if (disabled || manager == null) return false;
		if (!initialize()) return false;
		try {
			Object identifier = newIdentifier(originPath);
			mClearOrigin.invoke(manager, identifier);
			consecutiveCallFailures = 0;
			return true;
		} catch (Throwable t) {
			onCallFailure("clearOrigin", t);
			return false;
		}
	}

	/**
	 * 把一个 waypoint 写入指定 origin 的容器。
	 *
	 * @return true → 写入成功；false → 不可用或调用失败
	 */
	public static boolean addWaypoint(Object manager, String originPath, XaeroWaypointSpec spec) {
		if (disabled || manager == null || spec == null) return false;
		if (!initialize()) return false;
		try {
			Object identifier = newIdentifier(originPath);
			// get(Identifier) returns the Waypoints container for that origin; a null result
			// returns false and does not count as a failure.
			Object waypoints = mGetWps.invoke(manager, identifier);
			if (waypoints == null) return false;
			Object waypoint = newWaypoint(spec);
			// spec.id() is the key inside the container, and the record's compact constructor
			// guarantees it is non-null.
			mAddWp.invoke(waypoints, spec.id(), waypoint);
			consecutiveCallFailures = 0;
			return true;
		} catch (Throwable t) {
			onCallFailure("addWaypoint", t);
			return false;
		}
	}

	/** 当前是否已停用（决定整条 Xaero 通路是否走短路）。 */
	public static boolean isDisabled() {
		// A plain volatile read that lets the bridge skip all work without touching the lock or
		// any cached reflection object.
		return disabled;
	}

	/** 重置内部状态（停用标志、缓存）。 */
	public static synchronized void reset() {
		// Shares the class lock with initialize(), so a reset cannot interleave with a lookup; the
		// next public call then redoes the whole lookup from scratch.
		disabled = false;
		warned = false;
		initialized = false;
		consecutiveCallFailures = 0;
		clsMinimap = null;
		fldMinimap = null;
		mGetSession = null;
		mGetWorldManager = null;
		mGetCurrentWorld = null;
		mGetContainer = null;
		mGetTpManager = null;
		mClearOrigin = null;
		mGetWps = null;
		mAddWp = null;
		ctorWp9 = null;
		ctorWp7 = null;
		mSetTemporary = null;
		mSetYIncluded = null;
		enumGold = null;
		enumAqua = null;
		enumNormal = null;
		clsIdentifier = null;
		ctorIdentifier = null;
	}

	// ==================== 内部：lazy init ====================

	private static synchronized boolean initialize() {
		// Re-checked under the lock because another thread may have disabled the integration
		// meanwhile.
		if (disabled) return false;
		if (initialized) return true;

		// Updated before each lookup, so the warning logged on failure names the step that failed.
		String stage = "unknown";
		try {
			stage = "class xaero.hud.minimap.BuiltInHudModules";
			clsMinimap = cls("xaero.hud.minimap.BuiltInHudModules");

			stage = "field xaero.hud.minimap.BuiltInHudModules.MINIMAP";
			fldMinimap = field(clsMinimap, "MINIMAP");

			Class<?> clsHudModule = cls("xaero.hud.module.HudModule");

			stage = "method xaero.hud.module.HudModule#getCurrentSession()";
			mGetSession = method(clsHudModule, "getCurrentSession");
			Class<?> clsSession = mGetSession.getReturnType();

			stage = "method " + clsSession.getName() + "#getWorldManager()";
			mGetWorldManager = method(clsSession, "getWorldManager");
			Class<?> clsWorldManager = mGetWorldManager.getReturnType();

			stage = "method " + clsWorldManager.getName() + "#getCurrentWorld()";
			mGetCurrentWorld = method(clsWorldManager, "getCurrentWorld");
			Class<?> clsWorld = mGetCurrentWorld.getReturnType();

			stage = "method " + clsWorld.getName() + "#getContainer()";
			mGetContainer = method(clsWorld, "getContainer");
			Class<?> clsContainer = mGetContainer.getReturnType();

			stage = "method " + clsContainer.getName() + "#getThirdPartyWaypointManager()";
			mGetTpManager = method(clsContainer, "getThirdPartyWaypointManager");
			Class<?> clsManager = mGetTpManager.getReturnType();

			stage = "class net.minecraft.util.Identifier";
			// A class literal, not a name string: the mod's remapping turns it into the runtime
			// (intermediary) name on a production client, where the development name is missing.
			clsIdentifier = Identifier.class;

			stage = "constructor net.minecraft.util.Identifier(String, String)";
			ctorIdentifier = ctor(clsIdentifier, String.class, String.class);

			stage = "method " + clsManager.getName() + "#clearOrigin(Identifier)";
			// getMethod matches parameter types exactly, so the lookup must use the Identifier
			// class resolved just above.
			mClearOrigin = method(clsManager, "clearOrigin", clsIdentifier);

			stage = "method " + clsManager.getName() + "#get(Identifier)";
			mGetWps = method(clsManager, "get", clsIdentifier);
			Class<?> clsWaypoints = mGetWps.getReturnType();

			stage = "class xaero.common.minimap.waypoints.Waypoint";
			Class<?> clsWaypoint = cls("xaero.common.minimap.waypoints.Waypoint");

			stage = "class xaero.hud.minimap.waypoint.WaypointColor";
			Class<?> clsColor = cls("xaero.hud.minimap.waypoint.WaypointColor");

			stage = "class xaero.hud.minimap.waypoint.WaypointPurpose";
			Class<?> clsPurpose = cls("xaero.hud.minimap.waypoint.WaypointPurpose");

			stage = "method " + clsWaypoints.getName() + "#add(String, Waypoint)";
			mAddWp = method(clsWaypoints, "add", String.class, clsWaypoint);

			// 优先尝试 9 参构造器；不存在时回退到 7 参构造器 + setter。
			stage = "constructor Waypoint(int,int,int,String,String,WaypointColor,WaypointPurpose,boolean,boolean)";
			// Only NoSuchMethodException is caught here; any other throwable goes to the outer
			// handler and disables the integration.
			try {
				ctorWp9 = ctor(clsWaypoint,
						int.class, int.class, int.class, String.class, String.class,
						clsColor, clsPurpose, boolean.class, boolean.class);
			} catch (NoSuchMethodException ignored) {
				ctorWp9 = null;
			}
			if (ctorWp9 == null) {
				stage = "constructor Waypoint(int,int,int,String,String,WaypointColor,WaypointPurpose)";
				// If this constructor is also missing, its NoSuchMethodException reaches the outer
				// Throwable handler, which logs once and disables.
				ctorWp7 = ctor(clsWaypoint,
						int.class, int.class, int.class, String.class, String.class,
						clsColor, clsPurpose);

				stage = "method Waypoint#setTemporary(boolean)";
				mSetTemporary = method(clsWaypoint, "setTemporary", boolean.class);

				stage = "method Waypoint#setYIncluded(boolean)";
				mSetYIncluded = method(clsWaypoint, "setYIncluded", boolean.class);
			}

			stage = "enum xaero.hud.minimap.waypoint.WaypointColor.GOLD";
			enumGold = enumValue(clsColor, "GOLD");

			stage = "enum xaero.hud.minimap.waypoint.WaypointColor.AQUA";
			enumAqua = enumValue(clsColor, "AQUA");

			stage = "enum xaero.hud.minimap.waypoint.WaypointPurpose.NORMAL";
			enumNormal = enumValue(clsPurpose, "NORMAL");

			// Set last, so a lookup that fails part-way never marks the cache as usable.
			initialized = true;
			return true;
		} catch (ClassNotFoundException cnfe) {
			// Xaero 不在 classpath：静默停用，正常情况
			disabled = true;
			// Any missing Xaero class lands here silently, the first or a later one, and it disables
			// without a warning.
			return false;
		} catch (Throwable t) {
			// Missing methods, fields or constructors, and an unknown enum name, all log once here
			// and disable the integration.
			onLookupFailure(stage, t);
			return false;
		}
	}

	// ==================== 内部：创建辅助 ====================

	private static Object newIdentifier(String path) throws ReflectiveOperationException {
		// With the STATION origin this yields the identifier mtrlock:xaero_stations.
		return ctorIdentifier.newInstance(IDENTIFIER_NAMESPACE, path);
	}

	/**
	 * 创建一个 Waypoint 实例。优先用 9 参构造器，找不到时回退到 7 参构造器 +
	 * {@code setTemporary} / {@code setYIncluded} 反射调用。
	 */
	private static Object newWaypoint(XaeroWaypointSpec spec) throws ReflectiveOperationException {
		// Colour is chosen by kind: STATION gets GOLD and every other kind gets AQUA.
		Object color = spec.kind() == XaeroWaypointSpec.Kind.STATION ? enumGold : enumAqua;
		if (ctorWp9 != null) {
			// 9 参构造：最后两个布尔参数与回退路径的 setTemporary(true) / setYIncluded(false) 对应
			return ctorWp9.newInstance(
					spec.x(),
					XaeroWaypointSpec.WAYPOINT_Y,
					spec.z(),
					spec.name(),
					spec.kind().symbol,
					color,
					enumNormal,
					true,
					false);
		}
		// 回退：7 参构造 + 显式反射 setter。
		Object waypoint = ctorWp7.newInstance(
				spec.x(),
				XaeroWaypointSpec.WAYPOINT_Y,
				spec.z(),
				spec.name(),
				spec.kind().symbol,
				color,
				enumNormal);
		// Applied after construction: temporary is true and Y-included is false, the same values
		// the 9-argument path passes as its last two arguments.
		mSetTemporary.invoke(waypoint, true);
		mSetYIncluded.invoke(waypoint, false);
		return waypoint;
	}

	// ==================== 内部：反射原语 ====================

	private static Class<?> cls(String fqn) throws ClassNotFoundException {
		// Loads the class with this class's loader, with initialize=false, so Xaero's static
		// initializers do not run during the probe.
		return Class.forName(fqn, false, XaeroReflection.class.getClassLoader());
	}

	private static Method method(Class<?> owner, String name, Class<?>... params) throws NoSuchMethodException {
		// getMethod finds public methods, inherited ones included, by exact parameter types;
		// setAccessible is then set on the result.
		Method m = owner.getMethod(name, params);
		m.setAccessible(true);
		return m;
	}

	private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
		// Unlike method(), this finds fields of any access level, but only those declared on the
		// owner itself, not inherited ones.
		Field f = owner.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static Constructor<?> ctor(Class<?> owner, Class<?>... params) throws NoSuchMethodException {
		// getConstructor only finds public constructors with exactly these parameter types.
		Constructor<?> c = owner.getConstructor(params);
		c.setAccessible(true);
		return c;
	}

	/**
	 * 通过 {@link Enum#valueOf(Class, String)} 按名字取枚举常量。
	 */
	private static Object enumValue(Class<?> enumClass, String name) {
		// Throws IllegalArgumentException if the constant is missing, which initialize() turns
		// into a logged disable.
		return Enum.valueOf((Class<? extends Enum>) enumClass, name);
	}

	// ==================== 内部：错误处理 ====================

	private static void onLookupFailure(String stage, Throwable t) {
		// warned is shared with onCallFailure, so only the first problem of either kind logs a
		// stack trace until reset().
		if (!warned) {
			Mtrlock.LOGGER.warn(LOG_TAG + " Xaero 反射查找失败，禁用集成: " + stage, t);
			warned = true;
		}
		// A lookup failure disables at once, with no retry until reset().
		disabled = true;
	}

	private static void onCallFailure(String where, Throwable t) {
		// Example: two failures, then a success (counter back to 0), then five failures; the fifth
		// brings the counter to 5 and disables the integration with a summary warning.
		consecutiveCallFailures++;
		if (!warned) {
			Mtrlock.LOGGER.warn(LOG_TAG + " Xaero 调用失败（操作=" + where + "），本轮静默重试", t);
			warned = true;
		}
		if (consecutiveCallFailures >= MAX_CONSECUTIVE_CALL_FAILURES) {
			disabled = true;
			Mtrlock.LOGGER.warn(LOG_TAG + " Xaero 连续 " + consecutiveCallFailures
					+ " 次调用失败，禁用集成（操作=" + where + "）");
		}
	}
}
