package dreisoft.tresos.launcher2.module;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host tool's module registry: the registration of a module id with its type and
 * schema paths, and the table of all registrations.
 */
public class ModuleRegistry {
	private static final Map<String, ModuleRegistry> REGISTRATIONS = new HashMap<>();

	private final String type;

	private final List<String> schemaPaths;

	private ModuleRegistry(String type, List<String> schemaPaths) {
		this.type = type;
		this.schemaPaths = schemaPaths;
	}

	/** registers the module id, as the host does for each installed module */
	public static synchronized ModuleRegistry register(String id, String type, String... schemaPaths) {
		ModuleRegistry registration = new ModuleRegistry(type, Arrays.asList(schemaPaths));
		REGISTRATIONS.put(id, registration);
		return registration;
	}

	/** @return the registration of the module id, or null for an unknown id */
	public static synchronized ModuleRegistry getModuleRegistration(String id) {
		return REGISTRATIONS.get(id);
	}

	public String getType() {
		return type;
	}

	public List<String> getSchemaPaths() {
		return schemaPaths;
	}
}
