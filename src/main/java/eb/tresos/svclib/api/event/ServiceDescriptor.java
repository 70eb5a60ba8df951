package eb.tresos.svclib.api.event;

/**
 * Describes a service: its name, its version (negative for none), the AUTOSAR version it serves
 * and a description.
 */
public class ServiceDescriptor {
	private final String name;

	private final int version;

	private final String autosarVersion;

	private final String description;

	public ServiceDescriptor(String name, int version, String autosarVersion, String description) {
		this.name = name;
		this.version = version;
		this.autosarVersion = autosarVersion;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public int getVersion() {
		return version;
	}

	public String getAutosarVersion() {
		return autosarVersion;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * @return {@code <name>[:<version>] <autosarVersion>:<description>}; the text before the first
	 *         space is the model of the service's variables
	 */
	@Override
	public String toString() {
		return name + ((version >= 0) ? ":" + version : "") + " " + autosarVersion + ":"
				+ ((description != null) ? description : "");
	}
}
