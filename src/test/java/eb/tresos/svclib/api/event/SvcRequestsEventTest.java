package eb.tresos.svclib.api.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import dreisoft.tresos.datamodel2.api.model.DCtxt;
import dreisoft.tresos.guidedconfig.api.context.ECUConfigContext;
import dreisoft.tresos.guidedconfig.api.memento.Memento;
import eb.tresos.svclib.api.event.SvcRequestsEvent.EventType;
import eb.tresos.svclib.example.MemoryRequest;

public class SvcRequestsEventTest {
	private static final ServiceDescriptor MEMORY = new ServiceDescriptor("Mem.Memory", 2, "4.2.2",
			"memory blocks");

	private static SvcRequestsEvent event() throws Exception {
		return new SvcRequestsEvent(new ECUConfigContext(new DCtxt("<ecu/>")));
	}

	@Test
	public void requestPhaseTakesARequestForAServiceRegisteredInTheServicePhase() throws Exception {
		SvcRequestsEvent event = event();
		event.setEventType(EventType.service, new Memento());
		event.send((SvcRequestsEvent e) -> e.addSchemaFromClass(MEMORY, MemoryRequest.class));
		event.setEventType(EventType.request, new Memento());
		event.send((SvcRequestsEvent e) -> e.setVariable("req://Mem.Memory:2",
				"<memory><block name='Nvm' size='64'/></memory>"));

		assertTrue(event.getMessages().isEmpty());
		assertEquals(64, event.getRequestAsObject("Mem.Memory", 2, MemoryRequest.class).blocks.get(0).size);
	}
}
