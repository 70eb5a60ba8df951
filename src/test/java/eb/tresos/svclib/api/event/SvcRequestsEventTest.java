/*
 * Checks SvcRequestsEvent against the example's in-memory ECU configuration. Each test builds a
 * fresh event from context(), and most first move it into the request phase through registered(),
 * which registers two services. It then sets variables, requests and phases and asserts what the
 * event exposes. Mem.Memory version 2 uses MemoryRequest, whose enable element is optional, while
 * Plain has no version and a schema without enable. Together they show how enable handling depends
 * on the schema. Tests that need the extension point or plug-in files start the plug-in host
 * through withPlugins().
 */
package eb.tresos.svclib.api.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.validation.Validator;

import org.junit.Test;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import dreisoft.tresos.datamodel2.api.model.DCtxt;
import dreisoft.tresos.generator.api.generator.CodeGeneratorContext;
import dreisoft.tresos.guidedconfig.api.context.ECUConfigContext;
import dreisoft.tresos.guidedconfig.api.memento.Memento;
import dreisoft.tresos.launcher2.api.module.ModuleDescription;
import dreisoft.tresos.launcher2.host.PluginHost;
import dreisoft.tresos.launcher2.module.ModuleRegistry;
import dreisoft.tresos.lib2.api.log.APIOperationStatus;
import eb.tresos.svclib.api.event.SvcRequestsEvent.EventType;
import eb.tresos.svclib.api.pushservice.ManagedEntries;
import eb.tresos.svclib.example.MemoryRequest;
import eb.tresos.svclib.example.SvcRequestsExample;

public class SvcRequestsEventTest {
	/**
	 * Sharing the example's descriptor keeps the names and version in these tests equal to those
	 * the example plug-in uses.
	 */
	private static final ServiceDescriptor MEMORY = SvcRequestsExample.MEMORY;

	/**
	 * Request variable of Mem.Memory version 2; appending "#" and an XPath addresses part of the
	 * request.
	 */
	private static final String REQ = "req://Mem.Memory:2";

	/** a schema with no enable element */
	@Root(name = "memory")
	public static class PlainMemory {
		@ElementList(inline = true, entry = "block", required = false)
		public List<MemoryRequest.Block> blocks;
	}

	/**
	 * Sets only ecuid, so target and derivate are absent unless a test sets them; the Mem module
	 * is registered for the module queries.
	 */
	private static ECUConfigContext context() throws Exception {
		ECUConfigContext context = new ECUConfigContext(new DCtxt(SvcRequestsExample.CONFIG));
		context.setAttribute("ecuid", "Ecu1");
		context.addModuleDescription(new ModuleDescription(ModuleRegistry.register("Mem_TS", "Mem", "/AUTOSAR/Mem")));
		return context;
	}

	/** an event in the request phase with the memory service registered */
	private static SvcRequestsEvent registered() throws Exception {
		// The order matters: schemas can be added only in the service phase, and requests are
		// refused until a later phase, as job4 and job5 check.
		SvcRequestsEvent event = new SvcRequestsEvent(context());
		event.setEventType(EventType.service, new Memento());
		event.addSchemaFromClass(MEMORY, MemoryRequest.class);
		event.addSchemaFromClass(new ServiceDescriptor("Plain", -1, "4.2.2", null), PlainMemory.class);
		event.setEventType(EventType.request, new Memento());
		return event;
	}

	private static String xml(SvcRequestsEvent event) {
		return (String) event.getVariable("xml://Mem.Memory:2");
	}

	private static Document parse(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	/**
	 * A null enableType leaves enable out, so the event's own handling of a missing enable is
	 * exercised.
	 */
	private static MemoryRequest request(String enableType, String enableValue, String block, int size) {
		MemoryRequest request = new MemoryRequest();
		if (enableType != null) {
			request.enable = new MemoryRequest.Enable();
			request.enable.type = enableType;
			request.enable.value = enableValue;
		}
		MemoryRequest.Block b = new MemoryRequest.Block();
		b.name = block;
		b.size = size;
		request.blocks.add(b);
		return request;
	}

	/**
	 * The host must be running before createRequestIdModuleIDFromExtensionPoint so the example
	 * plug-in's extension point can be read.
	 */
	private static SvcRequestsEvent withPlugins() throws Exception {
		PluginHost.start(new File("example/plugins/" + SvcRequestsExample.PLUGIN));
		SvcRequestsEvent event = registered();
		event.createRequestIdModuleIDFromExtensionPoint();
		return event;
	}

	@Test
	public void job1CreateRaisesTheAttributesOfAnEnabledContextAsConditions() throws Exception {
		ECUConfigContext context = context();
		// Attributes of an enabled context become conditions prefixed "ecuConfig."; a disabled
		// context gives none, and a null context throws.
		assertEquals("Ecu1", new SvcRequestsEvent(context).getCondition("ecuConfig.ecuid"));
		context.setEnabled(false);
		assertNull(new SvcRequestsEvent(context).getCondition("ecuConfig.ecuid"));
		assertThrows(RuntimeException.class, () -> new SvcRequestsEvent((ECUConfigContext) null));
	}

	@Test
	public void job2EcuFactsComeFromEitherContext() throws Exception {
		ECUConfigContext ecu = context();
		ecu.setAttribute("target", "ARM");
		// The ECU facts come from attributes of an ECU context, or from variables of a code
		// generator context.
		assertEquals("ARM", new SvcRequestsEvent(ecu).getTarget());
		CodeGeneratorContext generator = new CodeGeneratorContext(new DCtxt("<ecu/>"));
		generator.setVariable("ecuid", "Ecu2");
		generator.setVariable("derivate", "S32K");
		SvcRequestsEvent event = new SvcRequestsEvent(generator);
		assertEquals("Ecu2", event.getEcuId());
		assertEquals("S32K", event.getDerivate());
	}

	@Test
	public void job3ExecutePhaseGivesEachServiceItsStateMemento() throws Exception {
		SvcRequestsEvent event = new SvcRequestsEvent(context());
		// Reading the phase before any setEventType call throws.
		assertThrows(IllegalArgumentException.class, event::getEventType);
		Memento root = new Memento();
		event.setEventType(EventType.service, root);
		assertSame(root, event.getVariable(SvcRequestsEvent.VAR_ROOT_MEMENTO));
		event.addSchemaFromClass(MEMORY, MemoryRequest.class);
		event.addSchemaFromClass(new ServiceDescriptor("Plain", -1, "4.2.2", null), PlainMemory.class);
		// An existing memento at /_service_state_/<name>/_<version> is reused; for Plain, version
		// -1 becomes "_0", and that memento is created.
		Memento existing = root.setMemento("/_service_state_/Mem.Memory/_2");

		event.setEventType(EventType.execute, root);
		assertEquals(EventType.execute, event.getEventType());
		assertSame(existing, event.getStateMemento("Mem.Memory", 2));
		assertNotNull(root.getMemento("/_service_state_/Plain/_0"));
		assertSame(root.getMemento("/_service_state_/Plain/_0"), event.getStateMemento("Plain", -1));
	}

	@Test
	public void job4ServiceRegisteredInTheServicePhaseOnly() throws Exception {
		SvcRequestsEvent event = new SvcRequestsEvent(context());
		event.setEventType(EventType.service, new Memento());
		event.addSchemaFromClass(MEMORY, MemoryRequest.class);
		assertTrue(event.getVariable("schema://Mem.Memory:2") instanceof Validator);
		assertEquals("true", event.getCondition("svc.schema.Mem.Memory:2"));
		assertEquals("4.2.2:memory blocks for other modules", event.getServiceDescription("Mem.Memory", 2));
		assertTrue(event.isServiceProvided(MEMORY));
		assertEquals(Collections.singletonList("Mem.Memory:2"), event.listServiceNames());
		assertThrows(IllegalArgumentException.class, () -> event.setVariable("schema://Other:1", "no validator"));

		event.setEventType(EventType.request, new Memento());
		// Outside the service phase, registration throws and the service stays unknown.
		assertThrows(IllegalArgumentException.class,
				() -> event.addSchemaFromClass(new ServiceDescriptor("Other", 1, "4.2.2", ""), PlainMemory.class));
		assertFalse(event.isServiceProvided("Other", 1));
	}

	@Test
	public void job5FragmentsInEveryFormAreMergedIntoTheRequest() throws Exception {
		SvcRequestsEvent event = registered();
		// Covers the five accepted input forms: String, InputStream, Reader, Document and Element.
		// The second A merges into the first, keeping index 0 and taking size 3, which leaves four
		// blocks: A, B, C, D.
		event.setVariable(REQ, "<memory><block name='A' size='1'/></memory>");
		event.setVariable(REQ, new ByteArrayInputStream(
				"<memory><block name='B' size='2'/></memory>".getBytes(StandardCharsets.UTF_8)));
		event.setVariable(REQ, new StringReader("<memory><block name='A' size='3'/></memory>"));
		event.setVariable(REQ, parse("<memory><block name='C' size='4'/></memory>"));
		event.setVariable(REQ, parse("<memory><block name='D' size='5'/></memory>").getDocumentElement());
		// Merges the attributes of this element into block B, so index 1 gains section INIT.
		event.setVariable(REQ + "#/memory/block[@name='B']", "<block section='INIT'/>");

		MemoryRequest request = event.getRequestAsObject("Mem.Memory", 2, MemoryRequest.class);
		assertEquals(4, request.blocks.size());
		assertEquals(3, request.blocks.get(0).size);
		assertEquals("INIT", request.blocks.get(1).section);
		assertEquals("D", request.blocks.get(3).name);
		assertTrue(xml(event).contains("name=\"D\""));
		// Once a request exists, the condition with the request's name reads "true".
		assertEquals("true", event.getCondition(REQ));

		// The two strings use different prefixes for the same namespace, so the second merges into
		// the first and only one block remains.
		String prefixed = "<%1$s:memory xmlns:%1$s='urn:m'><%1$s:block name='A' size='1'/></%1$s:memory>";
		event.setVariable("req://Plain", String.format(prefixed, "m"));
		event.setVariable("req://Plain", String.format(prefixed, "n"));
		assertEquals(1, event.getRequestAsObject("Plain", -1, PlainMemory.class).blocks.size());
	}

	@Test
	public void job5RequestsThatCannotBeTakenAreRefused() throws Exception {
		SvcRequestsEvent event = registered();
		String block = "<memory><block name='A' size='1'/></memory>";
		// An unknown service throws a RuntimeException; every other refusal here throws
		// IllegalArgumentException.
		assertThrows(RuntimeException.class, () -> event.setVariable("req://Unknown:1", block));
		// Setting a whole request through a fragment that selects /memory is refused.
		assertThrows(IllegalArgumentException.class, () -> event.setVariable(REQ + "#/memory", block));
		event.setVariable(REQ, block);
		// Malformed XML, a wrong root element, a wrong namespace, a fragment that selects nothing
		// and content the schema rejects are refused in turn.
		assertThrows(IllegalArgumentException.class, () -> event.setVariable(REQ, "<memory>"));
		assertThrows(IllegalArgumentException.class, () -> event.setVariable(REQ, "<other/>"));
		assertThrows(IllegalArgumentException.class, () -> event.setVariable(REQ, "<memory xmlns='urn:x'/>"));
		assertThrows(IllegalArgumentException.class, () -> event.setVariable(REQ + "#/memory/none", "<none/>"));
		assertThrows(IllegalArgumentException.class, () -> event.setVariable(REQ, "<memory><bogus/></memory>"));
		assertThrows(IllegalArgumentException.class, () -> event.setVariable("req://Plain", "<memory><bogus/></memory>"));

		SvcRequestsEvent servicePhase = new SvcRequestsEvent(context());
		servicePhase.setEventType(EventType.service, new Memento());
		servicePhase.addSchemaFromClass(MEMORY, MemoryRequest.class);
		// In the service phase, requests are refused even for a service already registered.
		assertThrows(IllegalArgumentException.class, () -> servicePhase.setVariable(REQ, block));
	}

	@Test
	public void job6RequestsFromObjectsMergeOrReplace() throws Exception {
		SvcRequestsEvent event = registered();
		event.addRequestFromObject("Mem.Memory", 2, request(null, null, "A", 1));
		event.addRequestFromObject("Mem.Memory", 2, request(null, null, "B", 2));
		assertEquals(2, event.getRequestAsObject("Mem.Memory", 2, MemoryRequest.class).blocks.size());
		// The third argument true replaces the request instead of merging, so only C is left.
		event.addRequestFromObject(MEMORY, request(null, null, "C", 3), true);
		assertEquals("C", event.getRequestAsObject("Mem.Memory", 2, MemoryRequest.class).blocks.get(0).name);
		assertEquals(1, event.getRequestAsObject("Mem.Memory", 2, MemoryRequest.class).blocks.size());
	}

	@Test
	public void job6RequestsFromObjectsFindTheirModuleAndFromPluginFiles() throws Exception {
		SvcRequestsEvent event = withPlugins();
		// The extension point maps this request to Mem, where MemDevErrorDetect is true; "=
		// 'false'" therefore fails, the request is dropped and the variable stays null.
		event.addRequestFromObject(MEMORY, request("XPATH", "MemGeneral/MemDevErrorDetect = 'false'", "A", 1));
		assertNull(event.getVariable(REQ));
		event.addRequestFromXMLFile("Mem.Memory", 2, SvcRequestsExample.PLUGIN, "requests/nvm.xml");
		assertEquals("NvM", event.getRequestAsObject("Mem.Memory", 2, MemoryRequest.class).blocks.get(0).name);
	}

	@Test
	public void job7RequestReadBackByXPath() throws Exception {
		SvcRequestsEvent event = registered();
		// Before any request exists, reading a fragment gives null.
		assertNull(event.getVariable(REQ + "#/memory/block"));
		event.setVariable(REQ, "<memory><block name='A' size='1'/><block name='B' size='2'/></memory>");
		NodeList names = (NodeList) event.getVariable(REQ + "#/memory/block/@name");
		assertEquals(2, names.getLength());
		assertEquals("B", names.item(1).getNodeValue());
	}

	@Test
	public void job8FragmentWithoutEnableGetsOneWhereTheSchemaAllowsIt() throws Exception {
		SvcRequestsEvent event = registered();
		event.setVariable(REQ, "<memory><block name='A' size='1'/></memory>");
		event.setVariable("req://Plain", "<memory><block name='A' size='1'/></memory>");
		// A Mem.Memory request without enable gets enable type PLAIN, while Plain's schema has no
		// enable, so none is added.
		assertEquals("PLAIN", event.getRequestAsObject("Mem.Memory", 2, MemoryRequest.class).enable.type);
		assertFalse(((String) event.getVariable("xml://Plain")).contains("enable"));
	}

	@Test
	public void job8EnableSwitchesDecideOnFirstAndLaterFragments() throws Exception {
		SvcRequestsEvent event = registered();
		// Setting the module id lets XPATH enables be evaluated without plug-ins.
		event.setModuleId("Mem");
		String on = "MemGeneral/MemDevErrorDetect";
		String off = "MemGeneral/MemDevErrorDetect = 'false'";
		// Trace: PLAIN false and a false XPATH are refused, so no request exists. The true XPATH
		// creates it, stored as PLAIN true. Afterwards B and C are dropped while D and E are
		// added, giving A, D, E.
		event.addRequestFromObject("Mem.Memory", 2, request("PLAIN", "false", "A", 1));
		event.addRequestFromObject("Mem.Memory", 2, request("XPATH", off, "A", 1));
		assertNull(event.getVariable(REQ));
		event.addRequestFromObject("Mem.Memory", 2, request("XPATH", on, "A", 1));
		assertTrue(xml(event).contains("<enable type=\"PLAIN\" value=\"true\"/>"));
		event.addRequestFromObject("Mem.Memory", 2, request("PLAIN", "false", "B", 1));
		event.addRequestFromObject("Mem.Memory", 2, request("XPATH", off, "C", 1));
		event.addRequestFromObject("Mem.Memory", 2, request("XPATH", on, "D", 1));
		event.addRequestFromObject("Mem.Memory", 2, request("PLAIN", "true", "E", 1));
		assertEquals("[A, D, E]", Arrays.toString(event.getRequestAsObject("Mem.Memory", 2, MemoryRequest.class)
				.blocks.stream().map(b -> b.name).toArray()));
	}

	@Test
	public void job9ValidationSwitchedOff() throws Exception {
		SvcRequestsEvent event = registered();
		// Turning validation off lets content the schema would reject into the request.
		event.setVariable(SvcRequestsEvent.VAR_VALIDATE, "false");
		event.setVariable(REQ, "<memory><bogus/></memory>");
		assertTrue(xml(event).contains("<bogus/>"));
	}

	@Test
	public void job10ChangesAreLoggedOrRolledBackOnError() throws Exception {
		SvcRequestsEvent event = new SvcRequestsEvent(context());
		DCtxt size = event.getModuleConfigDCtxt("Mem").xpath.get("MemGeneral/MemTotalSize");
		event.send((SvcRequestsEvent e) -> size.setValue("8"));
		// A send that changes one value leaves one transaction log.
		assertEquals(1, ((List<?>) event.getVariable(SvcRequestsEvent.VAR_TRANSACTION_LOGS)).size());

		// An error message added during send rolls the change back to 8. The log list still holds
		// the first send's single entry, and a second message, which is not ok, follows the test's
		// own.
		event.send((SvcRequestsEvent e) -> {
			size.setValue("9");
			e.addMessage(new APIOperationStatus(false, "broken"));
		});
		assertEquals("8", size.xpath.getValues(".")[0]);
		assertEquals(1, ((List<?>) event.getVariable(SvcRequestsEvent.VAR_TRANSACTION_LOGS)).size());
		assertEquals(2, event.getMessages().size());
		assertFalse(event.getMessages().get(1).isOk());
	}

	@Test
	public void job11ModuleQueriesInBothContexts() throws Exception {
		SvcRequestsEvent event = new SvcRequestsEvent(context());
		// An ECU context answers module lookups by type and by id, and gives null for an unknown
		// id or type.
		assertEquals(Collections.singletonList("Mem"), event.getModuleTypes());
		assertEquals("Mem", event.getModuleDescriptionByType("Mem").getType());
		assertEquals("Mem", event.getModuleDescriptionById("Mem_TS").getType());
		assertNull(event.getModuleDescriptionById("Unknown"));
		assertEquals("/ecu/Mem", event.getModuleConfigDCtxt("Mem").getPath());
		assertNull(event.getModuleConfigDCtxt("Other"));

		CodeGeneratorContext generator = new CodeGeneratorContext(new DCtxt(SvcRequestsExample.CONFIG));
		generator.addModuleId("Mem", "Mem_TS");
		SvcRequestsEvent generatorEvent = new SvcRequestsEvent(generator);
		// A code generator context lists no module types, yet it still finds the Mem
		// configuration.
		assertTrue(generatorEvent.getModuleTypes().isEmpty());
		assertEquals("/ecu/Mem", generatorEvent.getModuleConfigDCtxt("Mem").getPath());
	}

	@Test
	public void job12RequestIdsMapToModuleTypesFromTheExtensionPoint() throws Exception {
		// The extension point yields exactly one mapping, from this request id to module type Mem.
		assertEquals(Collections.singletonMap(REQ, "Mem"), withPlugins().getModuleIdMap());
	}

	@Test
	public void job13FilesFromPlugins() throws Exception {
		SvcRequestsEvent event = withPlugins();
		try (InputStream in = event.loadFileFromPlugin(SvcRequestsExample.PLUGIN, "requests/nvm.xml").openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("NvM"));
		}
		// An unknown plug-in and a missing file both throw IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> event.loadFileFromPlugin("unknown.plugin", "a.xml"));
		assertThrows(IllegalArgumentException.class,
				() -> event.loadFileFromPlugin(SvcRequestsExample.PLUGIN, "requests/missing.xml"));
	}

	@Test
	public void job14Names() throws Exception {
		SvcRequestsEvent event = registered();
		// Names are parsed by SvcURI: the host is the service and the port its version, with -1
		// when there is none. A missing scheme or host throws.
		assertEquals("Mem.Memory", event.getServiceName(REQ + "#/memory"));
		assertEquals(2, event.getServiceVersion(REQ + "#/memory"));
		assertEquals(-1, event.getServiceVersion("req://Plain"));
		assertThrows(IllegalArgumentException.class, () -> event.getServiceName("Mem.Memory:2"));
		assertThrows(IllegalArgumentException.class, () -> event.getServiceVersion("req://:2"));
		assertEquals(REQ + "#/memory", event.getRequestVariableName("Mem.Memory", 2, "/memory"));
		assertThrows(IllegalArgumentException.class, () -> event.getXmlVariableName("Unknown", 1));
		assertEquals("state://Mem.Memory:2", event.getStateURI(new SvcURI(REQ + "#/memory")));
		// Forty characters after the prefix "L_" are cut to 30, giving a 32-character name here.
		assertEquals("L_" + "x".repeat(30), event.mangleName("Mem", "L_", "x".repeat(40)));
	}

	@Test
	public void job15EventSwitches() throws Exception {
		SvcRequestsEvent event = new SvcRequestsEvent(context());
		// disable turns isEnabled false, and the managed entries set are handed back as the same
		// instance.
		event.disable();
		assertFalse(event.isEnabled());
		ManagedEntries entries = new ManagedEntries();
		event.setManagedEntries(entries);
		assertSame(entries, event.getManagedEntries());
	}
}
