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

	/** @return the memento at the path below this one, made with its parents where missing */
	public Memento setMemento(String path) {
		Memento memento = this;
		for (String segment : path.split("/")) {
			if (!segment.isEmpty()) {
				Memento parent = memento;
				memento = parent.children.computeIfAbsent(segment,
						s -> new Memento(parent.path + "/" + s));
			}
		}
		return memento;
	}

	/** @return the path of this memento from its root */
	@Override
	public String toString() {
		return path.isEmpty() ? "/" : path;
	}
}
