package dreisoft.tresos.generator.api.generator;

import dreisoft.tresos.datamodel2.api.model.DCtxt;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the host tool's code generator context: the variables of a generator run, the ids
 * of the modules it generates and their configuration.
 */
public class CodeGeneratorContext {
	private final DCtxt dCtxt;

	private final Map<String, Object> variables = new HashMap<>();

	private final Map<String, Set<String>> moduleIds = new HashMap<>();

	public CodeGeneratorContext(DCtxt dCtxt) {
		this.dCtxt = dCtxt;
	}

	public void setVariable(String name, Object value) {
		variables.put(name, value);
	}

	public void addModuleId(String type, String id) {
		moduleIds.computeIfAbsent(type, t -> new LinkedHashSet<>()).add(id);
	}

	/** @return the variable, or the default when it is not set or of another type */
	public <T> T getVariable(String name, Class<T> type, T defaultValue) {
		Object value = variables.get(name);
		return type.isInstance(value) ? type.cast(value) : defaultValue;
	}

	/** @return the ids of the modules of the type in this run, empty when there are none */
	public Set<String> getModuleIds(String type) {
		return moduleIds.getOrDefault(type, Collections.emptySet());
	}

	public DCtxt getDCtxtVariable() {
		return dCtxt;
	}
}
