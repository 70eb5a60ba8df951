/*
 * Runs the service-request flow once for one ECU. It starts the plug-in host on the example
 * plug-in folder and builds an ECU context from inline XML. It then creates one event and drives
 * it through every EventType phase, passing each phase to two operations. memoryService registers
 * the Mem.Memory schema and later totals the requested block sizes into the Mem configuration.
 * requester adds requests and later reads them back. The same root memento goes to every phase,
 * and the host is stopped in the finally block even when a phase throws.
 */
package eb.tresos.svclib.example;

import java.io.File;

import org.w3c.dom.NodeList;

import dreisoft.tresos.datamodel2.api.model.DCtxt;
import dreisoft.tresos.guidedconfig.api.context.ECUConfigContext;
import dreisoft.tresos.guidedconfig.api.memento.Memento;
import dreisoft.tresos.launcher2.api.module.ModuleDescription;
import dreisoft.tresos.launcher2.host.PluginHost;
import dreisoft.tresos.launcher2.module.ModuleRegistry;
import eb.tresos.svclib.api.event.ServiceDescriptor;
import eb.tresos.svclib.api.event.SvcRequestsEvent;
import eb.tresos.svclib.api.event.SvcRequestsEvent.EventType;

/**
 * Does the host's part: starts the plug-ins, creates the event for an ECU and sends it in each
 * phase to the operations of the example plug-in, a memory service and a module that requests
 * memory from it, then prints what the phase produced.
 */
public class SvcRequestsExample {
	/**
	 * Serves as both the folder name under example/plugins and the plug-in id from which
	 * requests/nvm.xml is loaded.
	 */
	public static final String PLUGIN = "eb.tresos.svclib.example";

	public static final ServiceDescriptor MEMORY = new ServiceDescriptor("Mem.Memory", 2, "4.2.2",
			"memory blocks for other modules");

	/**
	 * MemTotalSize starts at 0 and is overwritten in the execute phase; MemDevErrorDetect is the
	 * value the requester's XPATH enable expression reads.
	 */
	public static final String CONFIG = "<ecu><Mem schema='/AUTOSAR/Mem'><MemGeneral>"
			+ "<MemDevErrorDetect>true</MemDevErrorDetect><MemTotalSize>0</MemTotalSize>"
			+ "</MemGeneral></Mem></ecu>";

	public static void main(String[] args) throws Exception {
		PluginHost.start(new File("example/plugins/" + PLUGIN));
		try {
			ECUConfigContext context = new ECUConfigContext(new DCtxt(CONFIG));
			context.setAttribute("ecuid", "Ecu1");
			context.setAttribute("target", "ARM");
			context.setAttribute("derivate", "S32K14X");
			// Without this module description the event cannot find the configuration element for
			// the module type "Mem".
			context.addModuleDescription(new ModuleDescription(ModuleRegistry.register("Mem_TS", "Mem",
					"/AUTOSAR/Mem")));

			SvcRequestsEvent event = new SvcRequestsEvent(context);
			event.createRequestIdModuleIDFromExtensionPoint();
			System.out.println("request ids from plug-ins: " + event.getModuleIdMap());
			Memento root = new Memento();
			// Both operations receive every phase and ignore the ones their switch does not
			// handle.
			for (EventType phase : EventType.values()) {
				System.out.println("== " + phase + " phase");
				// Passing the root memento is what lets the execute phase hand each registered
				// service its state memento beneath it.
				event.setEventType(phase, root);
				event.send(SvcRequestsExample::memoryService, SvcRequestsExample::requester);
				System.out.println("conditions: " + event.getConditions());
				// Holds the configuration changes logged while send ran, such as the MemTotalSize
				// write in the execute phase.
				System.out.println("transaction logs: " + event.getVariable(SvcRequestsEvent.VAR_TRANSACTION_LOGS));
				System.out.println("messages: " + event.getMessages());
			}
			// Shows the total written in the execute phase: 128 for the Dem block plus the sizes
			// of the blocks from requests/nvm.xml.
			System.out.println("configuration MemTotalSize: "
					+ context.getDCtxt().xpath.getValues("Mem/MemGeneral/MemTotalSize")[0]);
		} finally {
			PluginHost.stop();
		}
	}

	/** the memory service's operation: registers its schema, then sums up the requested blocks */
	static void memoryService(SvcRequestsEvent event) throws Exception {
		switch (event.getEventType()) {
		case service:
			event.addSchemaFromClass(MEMORY, MemoryRequest.class);
			break;
		case execute:
			// The memento is keyed by service name and version and hangs under the shared root, so
			// the "calculated" flag reveals whether an earlier execute phase ran on this root.
			Memento state = event.getStateMemento(MEMORY.getName(), MEMORY.getVersion());
			System.out.println("state memento: " + state + ", calculated before: "
					+ (state.getMemento("calculated") != null));
			state.setMemento("calculated");
			int total = 0;
			for (MemoryRequest.Block block : event.getRequestAsObject(MEMORY.getName(), MEMORY.getVersion(),
					MemoryRequest.class).blocks) {
				total += block.size;
			}
			// The XPath is relative to the Mem module's configuration element, so it reaches the
			// MemTotalSize element of CONFIG.
			event.getModuleConfigDCtxt("Mem").xpath.get("MemGeneral/MemTotalSize").setValue(Integer.toString(total));
			break;
		default:
			break;
		}
	}

	/** a module's operation: requests memory blocks, then reads back what was requested */
	static void requester(SvcRequestsEvent event) throws Exception {
		switch (event.getEventType()) {
		case request:
			MemoryRequest request = new MemoryRequest();
			request.enable = new MemoryRequest.Enable();
			// With type XPATH the value is evaluated against the module's configuration, and the
			// request is taken only when it holds; MemDevErrorDetect is true here.
			request.enable.type = "XPATH";
			request.enable.value = "MemGeneral/MemDevErrorDetect";
			MemoryRequest.Block dem = new MemoryRequest.Block();
			dem.name = "Dem";
			dem.size = 128;
			request.blocks.add(dem);
			event.addRequestFromObject(MEMORY, request);
			event.addRequestFromXMLFile(MEMORY.getName(), MEMORY.getVersion(), PLUGIN, "requests/nvm.xml");
			// The fragment selects the Dem block already in the request, and the given element's
			// attributes are merged into it, so Dem gains section INIT.
			event.setVariable("req://Mem.Memory:2#/memory/block[@name='Dem']", "<block section='INIT'/>");
			System.out.println(event.getVariable(event.getXmlVariableName(MEMORY.getName(), MEMORY.getVersion())));
			break;
		case result:
			for (MemoryRequest.Block block : event.getRequestAsObject(MEMORY.getName(), MEMORY.getVersion(),
					MemoryRequest.class).blocks) {
				System.out.println("requested block: " + block.name + ", " + block.size + " bytes, " + block.section);
			}
			// Because the XPath ends in @name, the result is a NodeList of attribute nodes, read
			// with getNodeValue.
			NodeList names = (NodeList) event.getVariable("req://Mem.Memory:2#/memory/block[@section='INIT']/@name");
			for (int i = 0; i < names.getLength(); i++) {
				System.out.println("block in section INIT: " + names.item(i).getNodeValue());
			}
			break;
		default:
			break;
		}
	}
}
