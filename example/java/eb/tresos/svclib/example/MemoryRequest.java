package eb.tresos.svclib.example;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The schema of the example's memory service, a Simple XML annotated class: memory blocks that
 * other services request, and the enable switch of a request.
 */
@Root(name = "memory")
public class MemoryRequest {
	@Element(name = "enable", required = false)
	public Enable enable;

	@ElementList(inline = true, entry = "block", required = false)
	public List<Block> blocks = new ArrayList<>();

	/** decides whether a request, or the rest of it, is taken */
	public static class Enable {
		@Attribute
		public String type;

		@Attribute
		public String value;
	}

	/** a memory block: its name, its size in bytes and the section it goes into */
	public static class Block {
		@Attribute
		public String name;

		@Attribute
		public int size;

		@Attribute(required = false)
		public String section;
	}
}
