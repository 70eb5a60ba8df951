/*
 * Holds an ECU's enabled flag, its named attributes in insertion order and its module
 * descriptions, which callers fill through the setters and can filter by type.
 */
package dreisoft.tresos.guidedconfig.api.context;

import dreisoft.tresos.datamodel2.api.model.DCtxt;
import dreisoft.tresos.launcher2.api.module.ModuleDescription;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Stand-in for the host tool's ECU configuration context: the ECU's attributes, its modules and
 * its configuration.
 */
public class ECUConfigContext {
	private final DCtxt dCtxt;

	private boolean enabled = true;

	private final Map<String, Object> attributes = new LinkedHashMap<>();

	private final List<ModuleDescription> moduleDescriptions = new ArrayList<>();

	public ECUConfigContext(DCtxt dCtxt) {
		this.dCtxt = dCtxt;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	public void addModuleDescription(ModuleDescription moduleDescription) {
		moduleDescriptions.add(moduleDescription);
	}

	public boolean isEnabled() {
		return enabled;
	}

	public Set<String> getAttributeNames() {
		return attributes.keySet();
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public List<ModuleDescription> getModuleDescriptions() {
		return moduleDescriptions;
	}

	/** @return the descriptions of the modules of the type */
	public List<ModuleDescription> getModuleDescriptions(String type) {
		return moduleDescriptions.stream().filter(d -> d.getType().equals(type))
				.collect(Collectors.toList());
	}

	public DCtxt getDCtxt() {
		return dCtxt;
	}
}
