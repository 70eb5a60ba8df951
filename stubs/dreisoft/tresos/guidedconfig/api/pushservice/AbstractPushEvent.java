package dreisoft.tresos.guidedconfig.api.pushservice;

import dreisoft.tresos.lib2.api.log.APIOperationStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the host tool's push event: conditions, variables and messages of an event that
 * the host sends to the push operations of its plug-ins with {@link #send}.
 */
public abstract class AbstractPushEvent {
	/** an operation of a plug-in that the event is sent to */
	public interface Operation<E extends AbstractPushEvent> {
		void run(E event) throws Exception;
	}

	private final Map<String, Object> conditions = new LinkedHashMap<>();

	private final Map<String, Object> variables = new LinkedHashMap<>();

	private final List<APIOperationStatus> messages = new ArrayList<>();

	public void addCondition(String name, Object value) {
		conditions.put(name, value);
	}

	public Object getCondition(String name) {
		return conditions.get(name);
	}

	public Map<String, Object> getConditions() {
		return Collections.unmodifiableMap(conditions);
	}

	public void setVariable(String name, Object value) {
		variables.put(name, value);
	}

	public Object getVariable(String name) {
		return variables.get(name);
	}

	public void removeVariable(String name) {
		variables.remove(name);
	}

	public Map<String, Object> getVariables() {
		return Collections.unmodifiableMap(variables);
	}

	public Set<String> getVariableNames() {
		return Collections.unmodifiableSet(variables.keySet());
	}

	public List<APIOperationStatus> getMessages() {
		return Collections.unmodifiableList(messages);
	}

	public void addMessage(APIOperationStatus status) {
		messages.add(status);
	}

	/** called by {@link #send} before the operations run */
	protected void doPreOperationsHook() {
	}

	/** called by {@link #send} after the operations ran */
	protected void doPostOperationsHook() {
	}

	/**
	 * Sends the event as the host does: the pre hook, each operation in turn, the post hook. An
	 * operation that throws adds an error message and the next one runs.
	 */
	@SafeVarargs
	@SuppressWarnings("unchecked")
	public final <E extends AbstractPushEvent> void send(Operation<E>... operations) {
		doPreOperationsHook();
		for (Operation<E> operation : operations) {
			try {
				operation.run((E) this);
			} catch (Exception e) {
				addMessage(new APIOperationStatus(false, e.toString()));
			}
		}
		doPostOperationsHook();
	}
}
