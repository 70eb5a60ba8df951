package dreisoft.tresos.guidedconfig.api.memento;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host tool's memento: a tree of mementos, each reached from another by a path
 * like {@code /a/b/c}.
 */
public class Memento {
	private final String path;

	private final Map<String, Memento> children = new LinkedHashMap<>();

	/** creates a root memento */
	public Memento() {
		this("");
	}

	private Memento(String path) {
		this.path = path;
	}

	/** @return the memento at the path below this one, or null when there is none */
	public Memento getMemento(String path) {
		Memento memento = this;
		for (String segment : path.split("/")) {
			if (!segment.isEmpty() && memento != null) {
				memento = memento.children.get(segment);
			}
		}
		return memento;
	}

	/**
	 * @return a new memento at the path below this one, in place of any that was there; missing
	 *         parents are made
	 */
	public Memento setMemento(String path) {
		Memento memento = this;
		String[] segments = path.replaceAll("^/+|/+$", "").split("/+");
		for (int i = 0; i < segments.length; i++) {
			Memento parent = memento;
			String childPath = parent.path + "/" + segments[i];
			memento = (i < segments.length - 1)
					? parent.children.computeIfAbsent(segments[i], s -> new Memento(childPath))
					: new Memento(childPath);
			parent.children.put(segments[i], memento);
		}
		return memento;
	}

	/** @return the path of this memento from its root */
	@Override
	public String toString() {
		return path.isEmpty() ? "/" : path;
	}
}
