package eb.tresos.svclib.api.event;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A variable name of the form {@code scheme://host[:port][#fragment]}, for example
 * {@code req://Mem.Memory:2#/memory/block}. The host names the service, the port its version and
 * the fragment an XPath expression, which may hold any character.
 */
public class SvcURI {
	private static final Pattern URI_FORM = Pattern.compile("^([A-Za-z][A-Za-z0-9+.-]*)://"
			+ "([A-Za-z0-9][A-Za-z0-9.]*)(?::([0-9]+))?(?:#(.*))?$", Pattern.DOTALL);

	private final String scheme;

	private final String host;

	private final int port;

	private final String fragment;

	/**
	 * @param name the variable name
	 * @throws IllegalArgumentException if the name is no URI of the form above
	 */
	public SvcURI(String name) throws IllegalArgumentException {
		Matcher matcher = URI_FORM.matcher(name);
		if (!matcher.matches()) {
			throw new IllegalArgumentException("'" + name + "' is no valid URI");
		}
		scheme = matcher.group(1);
		host = matcher.group(2);
		port = (matcher.group(3) != null) ? Integer.parseInt(matcher.group(3)) : -1;
		fragment = matcher.group(4);
	}

	public String getScheme() {
		return scheme;
	}

	public String getHost() {
		return host;
	}

	/** @return the port (the service version), or -1 when there is none */
	public int getPort() {
		return port;
	}

	/** @return the text after '#', or null when there is none */
	public String getFragment() {
		return fragment;
	}
}
