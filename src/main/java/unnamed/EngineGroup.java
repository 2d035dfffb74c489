/*
 * Builds engines that share one loader setup. The constructor initializes the global loader once.
 * createEngine builds the first engine directly and every later one by spawning from the first
 * engine's FlutterJNI. Each engine is added to engines in creation order and gets a lifecycle
 * listener that holds this group, so the entry at index 0 is the spawn source for every later
 * call.
 */
package unnamed;

import android.content.Context;

import io.flutter.embedding.engine.FlutterJNI;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates engines that can share resources.
 *
 * <p>The first engine of a group is constructed normally. Every later engine is spawned from that
 * first engine, which must still be attached.
 */
public final class EngineGroup {
	/**
	 * Raw list of DisplayMetricsHolder engines; createEngine only appends to it, and while it is
	 * empty the next engine is built without spawning.
	 */
	public final ArrayList engines;

	/**
	 * Creates an empty group and initializes the engine loader if that has not happened yet.
	 *
	 * @param context The context whose application context initializes the loader.
	 * @param dartVmArgs Arguments passed to the loader on initialization.
	 */
	public EngineGroup(BootstrapReceiver context, String[] dartVmArgs) {
		engines = new ArrayList<>();
		EngineLoader flutterLoader = (EngineLoader) EngineServices.instance().loader;
		// Once any group has initialized the shared loader, a later group skips this block, so its
		// own dartVmArgs are never used.
		if (!flutterLoader.initialized) {
			flutterLoader.startInitialization(context.getApplicationContext());
			flutterLoader.ensureInitializationComplete(context.getApplicationContext(), dartVmArgs);
		}
	}

	/**
	 * Creates and runs an engine for the given options.
	 *
	 * <p>Without a Dart entrypoint in the options, the {@code main} entrypoint is used.
	 *
	 * @return The new engine, or {@code null} if the first engine of the group is not attached.
	 */
	public final DisplayMetricsHolder createEngine(EngineGroupOptions options) {
		Context context = (Context) options.context;
		DartEntrypoint dartEntrypoint = (DartEntrypoint) options.dartEntrypoint;
		String initialRoute = (String) options.initialRoute;
		List dartEntrypointArgs = (List) options.dartEntrypointArgs;

		PluginRegistry engineGroupPluginRegistry = new PluginRegistry();
		boolean automaticallyRegisterPlugins = options.automaticallyRegisterPlugins;
		boolean waitForRestorationData = options.waitForRestorationData;
		// The default entrypoint combines the loader's assetsPath with the function main, and an
		// uninitialized loader makes this throw AssertionError instead of returning.
		if (dartEntrypoint == null) {
			EngineLoader flutterLoader = (EngineLoader) EngineServices.instance().loader;
			if (!flutterLoader.initialized) {
				throw new AssertionError("DartEntrypoints can only be created once a FlutterEngine is created.");
			}
			dartEntrypoint = new DartEntrypoint((String) flutterLoader.applicationInfo.assetsPath, "main");
		}
		DisplayMetricsHolder engine;
		if (engines.size() == 0) {
			// The first engine is a "normal" engine that is not spawned from any existing
			// engines. Other engines are spawned from this one.
			engine =
					new DisplayMetricsHolder(
							context,
							/*flutterJNI=*/ null,
							engineGroupPluginRegistry,
							automaticallyRegisterPlugins,
							waitForRestorationData);
			// The first engine gets the initial route through its navigation channel before its
			// entrypoint runs, while spawned engines receive it as a spawn argument.
			if (initialRoute != null) {
				engine.navigationChannel.channel.invokeMethod("setInitialRoute", initialRoute, null);
			}
			engine.dartExecutor.executeDartEntrypoint(dartEntrypoint, dartEntrypointArgs);
		} else {
			// All engines created after the first one are spawned from an existing engine.
			DisplayMetricsHolder firstEngine = (DisplayMetricsHolder) engines.get(0);

			// Spawning needs the first engine's native side to be attached; otherwise null is
			// returned and engines is left unchanged.
			if (!firstEngine.flutterJNI.isAttached()) {
				Log2.error("Spawn can only be called on a fully constructed FlutterEngine");
				return null;
			}

			FlutterJNI flutterJNI =
					firstEngine.flutterJNI.spawn(
							dartEntrypoint.functionName, dartEntrypoint.libraryPath, initialRoute, dartEntrypointArgs,
						DisplayMetricsHolder.engineId);
			engine =
					new DisplayMetricsHolder(
							context,
							flutterJNI,
							engineGroupPluginRegistry,
							automaticallyRegisterPlugins,
							waitForRestorationData);
		}
		// The engine is recorded only after it has been built, so a failed spawn never adds an
		// entry.
		engines.add(engine);
		EngineListener destructionListener = new EngineListener(this, engine);
		engine.engineLifecycleListeners.add(destructionListener);
		return engine;
	}
}
