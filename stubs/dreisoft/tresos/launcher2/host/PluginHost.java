package dreisoft.tresos.launcher2.host;

import java.io.File;
import java.nio.file.Files;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.content.IContentTypeManager;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.equinox.app.IApplication;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.connect.FrameworkUtilHelper;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.framework.wiring.FrameworkWiring;
import org.osgi.service.prefs.Preferences;

/**
 * Stand-in for the host tool's start: runs the real Equinox framework and Eclipse runtime in this
 * JVM with the host's own plug-in ({@code stubs/plugins}) and the given plug-in folders, so that
 * {@code Platform.getBundle}, {@code FileLocator} and the extension registry work. The Eclipse
 * jars come from the class path and are installed as {@code reference:} bundles; boot delegation
 * makes every bundle use the application's copy of their classes. As the application class loader
 * then holds those classes, this class is also the {@link FrameworkUtilHelper} (registered under
 * META-INF/services) that tells Eclipse which bundle a class comes from: the one installed from
 * its jar. Start it once per JVM.
 */
public class PluginHost implements FrameworkUtilHelper {
	/** the host tool's own plug-in, which declares the push service extension point */
	private static final File HOST_PLUGIN = new File("stubs/plugins/dreisoft.tresos.guidedconfig.api.plugin");

	/** one class of each Eclipse runtime jar, in the order they are installed */
	private static final Class<?>[] RUNTIME = { IProgressMonitor.class, RegistryFactory.class, Job.class,
			Preferences.class, IEclipsePreferences.class, IContentTypeManager.class, IApplication.class,
			Platform.class };

	private static final Map<String, Bundle> BUNDLES_BY_LOCATION = new HashMap<>();

	private static Framework framework;

	/** starts the framework with the given plug-in folders, unless it runs already */
	public static synchronized void start(File... pluginFolders) throws Exception {
		if (framework != null) {
			return;
		}
		Map<String, String> config = new HashMap<>();
		config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("host").toString());
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		config.put(Constants.FRAMEWORK_BOOTDELEGATION, "*");
		config.put(Constants.FRAMEWORK_BUNDLE_PARENT, Constants.FRAMEWORK_BUNDLE_PARENT_APP);
		config.put("osgi.parentClassloader", "app");
		framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		BundleContext context = framework.getBundleContext();
		List<Bundle> runtime = new ArrayList<>();
		for (Class<?> type : RUNTIME) {
			String location = location(type);
			Bundle bundle = context.installBundle(location);
			BUNDLES_BY_LOCATION.put(location, bundle);
			runtime.add(bundle);
		}
		context.installBundle("reference:" + HOST_PLUGIN.getAbsoluteFile().toURI());
		for (File folder : pluginFolders) {
			context.installBundle("reference:" + folder.getAbsoluteFile().toURI());
		}
		framework.adapt(FrameworkWiring.class).resolveBundles(null);
		for (Bundle bundle : runtime) {
			bundle.start();
		}
	}

	/** stops the framework, whose threads would keep the JVM alive */
	public static synchronized void stop() throws Exception {
		if (framework != null) {
			framework.stop();
			framework.waitForStop(10000);
			framework = null;
		}
	}

	private static String location(Class<?> type) {
		CodeSource source = type.getProtectionDomain().getCodeSource();
		return (source != null) ? "reference:" + source.getLocation() : null;
	}

	@Override
	public Optional<Bundle> getBundle(Class<?> classFromBundle) {
		synchronized (PluginHost.class) {
			return Optional.ofNullable(BUNDLES_BY_LOCATION.get(location(classFromBundle)));
		}
	}
}
