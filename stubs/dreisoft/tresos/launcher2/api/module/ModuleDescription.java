package dreisoft.tresos.launcher2.api.module;

import dreisoft.tresos.launcher2.module.ModuleRegistry;

import java.util.List;

/**
 * Stand-in for the host tool's module description, read from a module's registration.
 */
public class ModuleDescription {
	private final ModuleRegistry registration;

	public ModuleDescription(ModuleRegistry registration) {
		this.registration = registration;
	}

	public String getType() {
		return registration.getType();
	}

	public List<String> getSchemaPaths() {
		return registration.getSchemaPaths();
	}
}
