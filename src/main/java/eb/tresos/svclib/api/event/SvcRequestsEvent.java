package eb.tresos.svclib.api.event;

import dreisoft.tresos.datamodel2.api.model.DCtxt;
import dreisoft.tresos.datamodel2.api.model.TransactionLog;
import dreisoft.tresos.generator.api.generator.CodeGeneratorContext;
import dreisoft.tresos.guidedconfig.api.context.ECUConfigContext;
import dreisoft.tresos.guidedconfig.api.memento.Memento;
import dreisoft.tresos.guidedconfig.api.pushservice.AbstractPushEvent;
import dreisoft.tresos.launcher2.api.module.ModuleDescription;
import dreisoft.tresos.launcher2.module.ModuleRegistry;
import dreisoft.tresos.lib2.api.log.APIOperationStatus;
import dreisoft.tresos.lib2.api.log.Log;

import eb.tresos.svclib.api.pushservice.ManagedEntries;
import eb.tresos.svclib.internal.generated.operationstatus.SvcLibOperationStatus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.validation.Validator;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.LocatorImpl;

/**
 * Event used by CalculateConfigurationOperation in order to calculate and/or validate requests and
 * to provide implementations for service classes.
 */
public class SvcRequestsEvent extends AbstractPushEvent {
    private static final String ELEMENT_ENABLE_DOES_NOT_EXIST = "Element 'enable' does not exist";

    private static final String ENABLE = "enable";

    private static final String TYPE = "type";

    private static final String VALUE = "value";

    private static final String XPATH = "XPATH";

    private static final String PLAIN = "PLAIN";

    private static final String ATTR_NAME = "name";
    
    private static final String PUSH_EXTN_POINT_NAMESPACE = "dreisoft.tresos.guidedconfig.api.plugin";
	 private static final String PUSH_EXTN_POINT_NAME = "pushservice";
	 
	 private static final String PATH_SERVICE_BASE = "/_service_state_";

    /**
     * enumeration of actual event phases. The present phase is stored in the condition
     * COND_TYPE and used to detect, in which phase the presently sent event is in.
     */
    public static enum EventType {
        /** phase to register services */
        service,

        /**
         * phase to add, calculate and validate requests. Variables of Schema type contain the
         * validators of all registered services. All conditions of the form svc.schema.[SERVICE]
         * indicate: the service &lt;SERVICE&gt; is present
         */
        request,

        /**
         * phase to execute the corresponding generation steps of all
         * services. Variables of type Memento contain a state passed to the services
         */
        execute,
        
        /**
         * phase to process the data generated from the different svc operations on the request,
         * All conditions of the form svc.schema.[SERVICE] indicate: the service &lt;SERVICE&gt; 
         * is present
         */        
        result
    }

	/** the maximum number of characters of a mangled short name */
	private int m_maxShortNameLength = DEFAULT_MAX_SHORT_NAME_LENGTH;
	
	/**
	 * Holds either an ECUConfigContext or a CodeGeneratorContext. Every context-dependent accessor
	 * throws for anything else.
	 */
	private final Object m_context;
	
	/** the registered managed entries **/
	private ManagedEntries managedEntries;
	
	private boolean enabled = true;
	
	/**
	 * Root element of the fragment currently being merged. Only 'enable' elements directly under
	 * it are treated as enable switches.
	 */
	private Element rootFragElt;
	
	/**
	 * Module id whose configuration is used to evaluate XPATH 'enable' conditions.
	 */
	private String moduleId;
	
	/** models requestId's to moduleId's **/
	private Map<String,String> moduleIdMap = new HashMap<String,String>();
	
	/**
	 * sets the moduleId for the request
	 * @param moduleId the moduleId to set
	 */
	public void setModuleId(String moduleId) {
		this.moduleId = moduleId;
	}

	/**
	 * Create a new event with context {@link ECUConfigContext}.
	 * The number of short Name characters is taken from constant: DEFAULT_MAX_SHORT_NAME_LENGTH
	 * @param ecuConfigContext the context in which this event was created. Must not be null
	 */
	public SvcRequestsEvent(ECUConfigContext ecuConfigContext) {
		Assert.isNotNull(ecuConfigContext);
		m_context = ecuConfigContext;
		if (ecuConfigContext.isEnabled()) {
			for (String name : ecuConfigContext.getAttributeNames()) {
				addCondition(COND_ECU_CONFIG_PREFIX + name, ecuConfigContext.getAttribute(name));
			}
		}
	}

	/**
	 * Create a new event with context {@link CodeGeneratorContext}.
	 * @param codeGeneratorContext the context in which this event was created. Must not be null
	 */
	public SvcRequestsEvent(CodeGeneratorContext codeGeneratorContext) {
		Assert.isNotNull(codeGeneratorContext);
		m_context = codeGeneratorContext;
	}

	/**
	 * sets the managed entries in the event. The entries must be set before dispatch of the event
	 * to the individual service handler
	 * @param managedEntries the managed entries
	 */
	public void setManagedEntries(ManagedEntries managedEntries) {
		this.managedEntries = managedEntries;
	}

	/**
	 * the managed entries
	 * @return the managed entries or null, if none were set.
	 */
	public ManagedEntries getManagedEntries() {
		return managedEntries;
	}

	/**
	 * Start transaction for local changes.
	 */
	@Override
	protected void doPreOperationsHook() {
		// start a new transaction so that changes can be rolled back on error
		getContextDCtxt().startTransaction("Calculate service needs");
		super.doPreOperationsHook();
	}

	/**
	 * Stop transaction for local changes. If there was an error, changes are
	 * discarded finally.
	 */
	@Override
	protected void doPostOperationsHook() {
		// post process current operation status. If there were any errors,
		// all changes are rolled back.
		boolean hasErrors = false;
		for (APIOperationStatus status : getMessages()) {
			if (status.isOk() == false) {
				hasErrors=true;
			}
		}
		DCtxt contextDCtxt = getContextDCtxt();
		if (!hasErrors) {
			addTransactionLogs(contextDCtxt);
			contextDCtxt.finishTransaction();
		} else { 
			addMessage(SvcLibOperationStatus.CALCULATION_FAILED());
			contextDCtxt.rollbackTransaction();
		}
		super.doPostOperationsHook();
	}

	/**
	 * appends the transaction logs of the given context to the variable
	 * VAR_TRANSACTION_LOGS, creating the list if needed.
	 * @param dCtxt the context holding the transaction logs
	 */
	public void addTransactionLogs(DCtxt dCtxt) {
		@SuppressWarnings("unchecked")
		List<TransactionLog> logs = (List<TransactionLog>) getVariable(VAR_TRANSACTION_LOGS);
		if(null == logs) {
			logs = new ArrayList<>();
			setVariable(VAR_TRANSACTION_LOGS, logs);
		}		
		logs.addAll(dCtxt.getTransactionLogs());
	}

	/**
	 * Sets a variable.
	 *
	 * @param name
	 *            the name of the variable
	 * @param value
	 *            the value to set
	 *
	 * @throws IllegalArgumentException
	 *             if name or value is null or name is empty
	 */
	@Override
	public void setVariable(String name, Object value) {
		Assert.isNotNull(name, "name must not ne null");
		Assert.isNotNull(value, "value must not ne null");
		Assert.isLegal(!"".equals(name), "name must not be empty");

		// check for uri form:
		if (!name.matches("^[a-zA-Z][a-zA-Z0-9_]*://.*")) {
			super.setVariable(name, value);
			return;
		}
		SvcURI uri = new SvcURI(name);
		String scheme = uri.getScheme();
		if (scheme == null) {
			super.setVariable(name, value);
			return;
		}

		// Schemas may only be registered in the service phase and must be Validators. Registering
		// one also raises the condition svc.schema.<model>, for example svc.schema.Memory:2, which
		// the later phases use to detect the service.
		if (SCHEME_SCHEMA.equals(scheme)) {
			if (!EventType.service.name().equals(
					getCondition(COND_TYPE))) {
				throw new IllegalArgumentException(
						"service schemas may only be added in the service phase");
			}
			if (!(value instanceof Validator)) {
				throw new IllegalArgumentException(
						"variable value must be of type javax.xml.validation.Validator");
			}	
			super.setVariable(name, value);
			// register the additional condition
			String model = getModel(uri);
			addCondition(COND_SCHEMA_PREFIX + model, Boolean.toString(true));	
			return;
		}

		if (SCHEME_STATE.equals(scheme)) {
			if (!(value instanceof Memento)) {
				throw new IllegalArgumentException(
						"variable value must be of type dreisoft.tresos.guidedconfig.api.memento.Memento");
			}			
			super.setVariable(name, value);
			return;
		}

		if (SCHEME_REQUEST.equals(scheme)) {
			if (!EventType.request.name().equals(
					getCondition(COND_TYPE))
					&& !EventType.execute.name().equals(
							getCondition(COND_TYPE))
						&& !EventType.result.name().equals(
									getCondition(COND_TYPE))) {
				throw new IllegalArgumentException(
						"requests may only be added in the request, execute"
								+ " or result phase");
			}

			// get validator; fails if the service is not registered
			Validator validator = getValidator(uri);

			// add / set value to the model.
			String reqUri = getReqUri(uri);
			Document model = (Document) getVariable(reqUri);
			Document fragment = parseXml(value);
			model = merge(model, fragment, getXPathExpression(uri), validator);
			if (model == null) {
				return; // a disabled first fragment is not taken
			}
			validate(model, validator);

			String xmlURI = getXmlURI(uri);
			super.setVariable(reqUri, model);
			super.setVariable(xmlURI, toString(model));
			super.addCondition(reqUri, Boolean.toString(true));

			return;
		}

		if (SCHEME_DESCRIPTION.equals(scheme)) {
			super.setVariable(name, value);
			return;
		}

		throw new IllegalArgumentException("Cannot process URI scheme '"
				+ scheme + "'");
	}

	/**
	 * return the value for a given path with URI form.
	 * 'req://LIN' returns the document 'LIN' '^req://LIN#xpath' returns all
	 * nodes matching 'xpath'
	 *
	 * @param name
	 *            the name of the variable
	 *
	 * @return the variable with the given name, or {@code null} if the
	 *         variable doesn't exist
	 *
	 * @throws IllegalArgumentException
	 *             if name is null or name is empty
	 */
	@Override
	public Object getVariable(String name) {
		Assert.isNotNull(name, "name must not be null");
		Assert.isLegal(!"".equals(name), "name must not be empty");

		Object value = super.getVariable(name);
		if (value != null)
			return value;
		if (!name.matches("^[a-zA-Z][a-zA-Z0-9_]*://.*")) {
			return null;
		}
		SvcURI uri = null;
		try {
			uri = new SvcURI(name);
		} catch (IllegalArgumentException e) {
			// ignore illegal URIs
			return null;
		}
		String scheme = uri.getScheme();
		if (scheme == null) {
			return null;
		}

		if (SCHEME_REQUEST.equals(scheme)) {
			String xpathExpr = getXPathExpression(uri);
			if (xpathExpr == null) {
				return null;
			}
			String modelUri = getReqUri(uri);
			Document model = (Document) super.getVariable(modelUri);
			if (model == null) {
				return null;
			}
			return evaluateXPath(model, xpathExpr, XPathConstants.NODESET);
		}

		if (SCHEME_XML.equals(scheme)) {
			return null;
		}

		if (SCHEME_SCHEMA.equals(scheme)) {
			return null;
		}

		if (SCHEME_STATE.equals(scheme)) {
			return null;
		}

		if (SCHEME_DESCRIPTION.equals(scheme)) {
			return null;
		}

		throw new IllegalArgumentException("Cannot process URI scheme '"
				+ scheme + "'");

	}

	public String getModel(SvcURI uri) {
		String model = uri.getHost();
		Assert.isNotNull(
				model,
				"host part of uri must not be empty but reference an existing schema");
		int version = uri.getPort();
		if (version >= 0) {
			model += ":" + Integer.toString(version);
		}
		return model;
	}

	public String getSchemaUri(SvcURI uri) {
		return SCHEME_SCHEMA + "://" + getModel(uri);
	}

	public String getReqUri(SvcURI uri) {
		return SCHEME_REQUEST + "://" + getModel(uri);
	}

	public String getXmlURI(SvcURI uri) {
		return SCHEME_XML + "://" + getModel(uri);
	}

	public String getStateURI(SvcURI uri) {
		return SCHEME_STATE + "://" + getModel(uri);
	}

	private Validator getValidator(SvcURI uri) {
		Validator validator = (Validator) getVariable(getSchemaUri(uri));
		Assert.isNotNull(validator, "Service '" + getModel(uri) + "' is not known.");
		return validator;
	}

	private String getXPathExpression(SvcURI uri) {
		return uri.getFragment();
	}

	private Object evaluateXPath(Document model, String xpathExpr, QName type) {
		XPath xpath = XPathFactory.newInstance().newXPath();
		try {
			return xpath.evaluate(xpathExpr, model, type);
		} catch (XPathExpressionException e) {
			throw new IllegalArgumentException("invalid xpath '" + xpathExpr
					+ "'", e);
		}
	}


	/**
	 * A Document is used as given, not copied, so later merges change the caller's object.
	 * External entities and external DTDs are switched off before parsing. Every parse failure is
	 * reported as an IllegalArgumentException.
	 */
	private Document parseXml(Object input) {
		if (input instanceof Document) {
			return (Document) input;
		}

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		DocumentBuilder builder;
		try {
			// do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(
					"Internal Error. Cannot instantiate parser", e);
		}

		try {
			if (input instanceof InputStream) {
				return builder.parse((InputStream) input);
			}
			if (input instanceof Reader) {
				return builder.parse(new InputSource((Reader) input));
			}
			if (input instanceof String) {
				return builder.parse(new InputSource(new StringReader(
						(String) input)));
			}
			if (!(input instanceof Element)) {
				throw new IllegalArgumentException("Unknown input format "
						+ input.getClass().getSimpleName()
						+ ". Excepted String, InputStream or Reader");
			}
			Document document = builder.newDocument();
			document.appendChild(document.importNode((Element) input, true));
			return document;
		} catch (Exception e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/**
	 * Merges a parsed fragment into the stored model. With no model yet, an XPath is rejected
	 * because there is nothing to point into, and the fragment itself becomes the model if its
	 * enable check passes. Otherwise the fragment root is merged into the document element or into
	 * the single element the XPath selects. rootFragElt is reset here for the enable checks during
	 * the merge.
	 */
	private Document merge(Document model, Document fragment, String xpathExpr,
			Validator validator) {

		fragment.normalize();

		if (model == null) {
			if (xpathExpr != null) {
				throw new IllegalArgumentException("XPath expression '"
						+ xpathExpr + "' points to non existing element");
			}

			return enableValueCheckForFirstFragment(fragment, xpathExpr, validator) ? fragment : null;
		}

		Element modelElt = null;
		if (xpathExpr == null) {
			modelElt = model.getDocumentElement();

		} else {
			Object o = evaluateXPath(model, xpathExpr, XPathConstants.NODE);
			if (!(o instanceof Element)) {
				throw new IllegalArgumentException("Xpath '" + xpathExpr
						+ "' points to no element");
			}
			modelElt = (Element) o;
		}

		Element fragElt = fragment.getDocumentElement();
		rootFragElt = fragElt;
		merge(modelElt, fragElt);
		return model;
	}


	/**
	 * Decides whether the first fragment for a model is accepted. Only an 'enable' element that is
	 * a direct child of the fragment root counts. PLAIN with value "false" rejects the fragment.
	 * XPATH is evaluated against the module configuration of moduleId; a false or non-string
	 * result rejects it. A true result is rewritten in place to PLAIN/"true", so later merges do
	 * not evaluate the expression again.
	 */
	private boolean enableValueCheckForFirstFragment(Document fragment,
			String xpathExpr, Validator validator) {
		Element fragElt = fragment.getDocumentElement();
		String enableXpathExpr;

		boolean hasEnableElement = false;
		NodeList fragChildren = fragElt.getChildNodes();
		for (int i = 0; i < fragChildren.getLength(); i++) {
			Node fragChild = fragChildren.item(i);
			if (fragChild.getNodeType() == Node.ELEMENT_NODE
					&& fragChild.getNodeName().equals(ENABLE)
					&& fragChild.getParentNode().equals(fragElt)) {
				hasEnableElement = true;
				NamedNodeMap enableAttributes = fragChild.getAttributes();
				String type = "";
				for (int j = 0; j < enableAttributes.getLength(); j++) {
					Attr fragAttr = (Attr) enableAttributes.item(j);

					if (fragAttr.getName().equals(TYPE)
							&& fragAttr.getValue().equals(PLAIN)) {
						type = PLAIN;
					} else if (fragAttr.getName().equals(TYPE)
							&& fragAttr.getValue().equals(XPATH)) {
						type = XPATH;
					}

					// A 'value' attribute only takes effect if the 'type' attribute of the same
					// element was visited earlier in this loop, so the result depends on attribute
					// iteration order.
					if (type.equals(PLAIN)
							&& fragAttr.getName().equals(VALUE)
							&& fragAttr.getValue().equals("false")) {
						return false;					
					} else if (type.equals(XPATH)
							&& fragAttr.getName().equals(VALUE)) {
						try {
							enableXpathExpr = fragAttr.getValue();

							DCtxt moduleConfigDCtxt = getModuleConfigDCtxt(moduleId);

							// With no module configuration the XPATH enable is skipped and the
							// fragment stays accepted. Exceptions from the evaluation are only
							// logged, which also leaves it accepted.
							if (moduleConfigDCtxt == null) {
								continue;
							}

							Object evaluationResult = evaluateXPathDCtxt(
									moduleConfigDCtxt, enableXpathExpr,
									XPathConstants.BOOLEAN);
							if (!(evaluationResult instanceof String)) {
								return false;
							}

							if (!Boolean.parseBoolean((String) evaluationResult)) {
								return false;
							}
							fragChild.getAttributes().getNamedItem(TYPE)
									.setNodeValue(PLAIN);
							fragChild.getAttributes().getNamedItem(VALUE)
									.setNodeValue(Boolean.TRUE.toString());

						} catch (IllegalArgumentException e) {
							Log.log(new Exception("XPATH evaluation failed! " + e.getMessage(), e));
						} catch (Exception e) {
							Log.log(new Exception("EnableValueCheck failed! " + e.getMessage(), e));
						}
					} 
				}
			}
		}

		// With no 'enable' child, a PLAIN/"true" one is inserted before the first element child,
		// or appended when there is none, because insertBefore with a null reference appends. The
		// fragment is then validated. If the schema reports exactly that 'enable' is not allowed,
		// the element is removed again and the fragment accepted. Any other schema error rejects
		// the call.
		if (!hasEnableElement) {
			Node firstElement = null;

			Element element = fragment.createElementNS(null, ENABLE);
			element.setAttribute(TYPE, PLAIN);
			element.setAttribute(VALUE, "true");
			fragChildren = fragElt.getChildNodes();
			for (int i = 0; i < fragChildren.getLength(); i++) {
				Node fragChild = fragChildren.item(i);
				if (fragChild.getNodeType() == Node.ELEMENT_NODE) {
					firstElement = fragChild;
					break;
				}
			}

			fragElt.insertBefore(element, firstElement);
			try {
				validate(fragment, validator);
			} catch (Exception e) {
				if ((e.getMessage() != null) && (e.getMessage()).contains(ELEMENT_ENABLE_DOES_NOT_EXIST)) {
					fragElt.removeChild(element);
					return true;
				}
				throw new IllegalArgumentException("XML does not match schema: "
						+ e.getMessage(), e);
			}
		}

		return true;
	}


	/**
	 * Forces existing-nodes-only mode for the lookup, so the expression cannot create nodes. The
	 * previous mode is restored in finally even on failure. A container or list yields its path,
	 * preferring the "ASPath" form. Anything else yields its first value as a String, or null when
	 * there is none. The type argument is not consulted.
	 */
	private Object evaluateXPathDCtxt(DCtxt dCtxt, String enableXpathExpr, QName type) {
		if (dCtxt != null) {

			boolean isExistingNodesOnly = dCtxt.opt
					.getExistingNodesOnly();
			dCtxt.opt.setExistingNodesOnly(true);
			try {
				DCtxt other = dCtxt.xpath.get(enableXpathExpr);
				if (other == null || !(other.ctr.isCtr() || other.ctr.isLst())) {
					String[] values = dCtxt.xpath.getValues(enableXpathExpr);
					if (values != null && values.length > 0) {
						return values[0];
					}
					return null;
				} else {
					String path = other.getPath("ASPath");
					if (path == null) {
						path = other.getPath();
					}
					return path;
				}
			} catch (Exception e) {
				throw new IllegalArgumentException("invalid xpath '"
						+ enableXpathExpr + "'", e);
			} finally {
				dCtxt.opt.setExistingNodesOnly(isExistingNodesOnly);
			}
		}
		return null;
	}


	/**
	 * Merges one fragment element into the model element. A namespace is only enforced when the
	 * fragment has one. Local names must always match. Fragment attributes overwrite model
	 * attributes of the same name.
	 */
	private void merge(Element modelElt, Element fragElt) {
		// namespaces
		String fragNsURI = fragElt.getNamespaceURI();
		if (fragNsURI != null
				&& !fragNsURI.equals(modelElt.getNamespaceURI())) {
			throw new IllegalArgumentException("Namespace '"
					+ (fragNsURI != null ? fragNsURI : "") + "' of '"
					+ modelElt.getNodeName()
					+ "' does not match existing model '"
					+ (modelElt.getNamespaceURI() != null ? modelElt
							.getNamespaceURI() : "") + "'");
		}
		if (!modelElt.getLocalName().equals(fragElt.getLocalName())) {
			throw new IllegalArgumentException("Name '"
					+ fragElt.getNodeName()
					+ "' does not match existing model tag '"
					+ modelElt.getNodeName() + "'");
		}

		// merge attributes
		NamedNodeMap fragAttrs = fragElt.getAttributes();
		for (int i = 0; i < fragAttrs.getLength(); i++) {
			Attr fragAttr = (Attr) fragAttrs.item(i);
			fragAttr = (Attr) modelElt.getOwnerDocument().importNode(
					fragAttr, false);
			modelElt.setAttributeNode(fragAttr);
		}

		// merge children:
		mergeChildren(modelElt, fragElt);

		// merge leading text content, replacing the existing one
		if (fragElt.getFirstChild() instanceof Text) {
			if (modelElt.getFirstChild() instanceof Text) {
				modelElt.removeChild(modelElt.getFirstChild());
			}
			Text modelText = modelElt.getOwnerDocument().createTextNode(
					fragElt.getFirstChild().getTextContent());
			if (modelElt.hasChildNodes()) {
				modelElt.insertBefore(modelText, modelElt.getFirstChild());
			} else {
				modelElt.appendChild(modelText);
			}
		}
	}

	private void mergeChildren(Element modelElt, Element fragElt) {

		NodeList fragChildren = fragElt.getChildNodes();

		for (int i = 0; i < fragChildren.getLength(); i++) {
			Node fragChild = fragChildren.item(i);
			if (fragChild.getNodeType() == Node.ELEMENT_NODE) {
				// getElementsByTagNameNS returns matching descendants at any depth, not only
				// direct children; findMatchingElement narrows them by parent name.
				NodeList modelChildren = modelElt.getElementsByTagNameNS(
						fragChild.getNamespaceURI(), fragChild.getLocalName());
				Element modelChild = findMatchingElement(
						modelChildren, (Element) fragChild);
				// A fragment child with no counterpart is deep-imported and appended at the end of
				// the model element, so the model's existing child order is kept.
				if (modelChild == null) {
					// A disabled 'enable' stops the merge of all remaining siblings, not only this
					// one. Children merged before it stay in the model.
					if (!enableValueCheck(fragChild)) {
						return;
					}
					// add fragChild to the model
					fragChild = modelElt.getOwnerDocument().importNode(
							fragChild, true);
					modelElt.appendChild(fragChild);
				} else {
					if (enableValueCheck(fragChild)) {
						merge(modelChild, (Element) fragChild);
					} else {
						return;
					}

				}
			}
		}
	}


	/**
	 * Only an 'enable' element directly under rootFragElt is checked; every other node passes.
	 * Unlike the first-fragment check, an XPATH that yields no string throws here instead of
	 * rejecting silently. A true result is rewritten to PLAIN/"true".
	 */
	private boolean enableValueCheck(Node fragChild) {
		String enableXpathExpr;
		if (fragChild.getNodeName().equals(ENABLE) && fragChild.getParentNode().equals(rootFragElt)) {
			NamedNodeMap enableAttributes = fragChild.getAttributes();						
			String type = "";
			for (int j = 0; j < enableAttributes.getLength(); j++) {
				Attr fragAttr = (Attr) enableAttributes.item(j);

				if (fragAttr.getName().equals(TYPE)
						&& fragAttr.getValue().equals(PLAIN)) {
					type = PLAIN;
				} else if (fragAttr.getName().equals(TYPE)
						&& fragAttr.getValue().equals(XPATH)) {
					type = XPATH;
				}

				if (type.equals(PLAIN)
						&& fragAttr.getName().equals(VALUE)
						&& (!Boolean.parseBoolean(fragAttr.getValue()))) {
					return false;					
				} else if (type.equals(XPATH)
						&& fragAttr.getName().equals(VALUE)) {
					enableXpathExpr = fragAttr.getValue();

					DCtxt moduleConfigDCtxt = getModuleConfigDCtxt(moduleId);

					Object o = evaluateXPathDCtxt(moduleConfigDCtxt,
							enableXpathExpr, XPathConstants.BOOLEAN);
					if (!(o instanceof String)) {
						throw new IllegalArgumentException("Xpath '" + enableXpathExpr + "' points to no element");
					}

					if (!Boolean.parseBoolean((String)o)) {
						return false;
					}

					fragChild.getAttributes().getNamedItem(TYPE).setNodeValue(PLAIN);
					fragChild.getAttributes().getNamedItem(VALUE).setNodeValue(Boolean.TRUE.toString());
				}
			}
		}
		return true;
	}


	/**
	 * Candidates are model elements with the fragment's tag whose parent has the same local name as
	 * the fragment element's parent. The first such candidate is the match.
	 */
	private Element findMatchingElement(NodeList modelElts,
			Element fragElt) {
		if (modelElts == null || modelElts.getLength() == 0) {
			return null;
		}

		Element modelFirst = null;
		for (int i = 0; i < modelElts.getLength(); i++) {
			Node modelElt = modelElts.item(i);
			if (modelElt.getNodeType() == Node.ELEMENT_NODE
					&& modelElt.getParentNode().getLocalName().equals(
							fragElt.getParentNode().getLocalName())) {
				modelFirst = (Element) modelElt;
				break;
			}
		}
		if (modelFirst == null) {
			return null;
		}

		// find matching child with same name
		if (fragElt.hasAttribute(ATTR_NAME)) {
			String fragName = fragElt.getAttribute(ATTR_NAME);
			modelFirst = null;
			for (int i = 0; i < modelElts.getLength(); i++) {
				Node modelElt = modelElts.item(i);
				if (modelElt.getNodeType() == Node.ELEMENT_NODE) {
					String modelName = ((Element) modelElt).getAttribute(ATTR_NAME);
					if (modelName == null && modelFirst == null) {
						modelFirst = (Element) modelElt;
					}
					if (fragName.equals(modelName)) {
						return (Element) modelElt;
					}
				}
			}
		}
		return modelFirst;
	}

	/**
	 * Validation is skipped only when VAR_VALIDATE is set to a value whose string is "false". An
	 * xsi:schemaLocation attribute on the root is removed from the model itself before validating.
	 * Any failure becomes an IllegalArgumentException prefixed "XML does not match schema: ",
	 * whose text enableValueCheckForFirstFragment inspects.
	 */
	private void validate(Document model, Validator validator) {
		Object validate = getVariable(VAR_VALIDATE);
		if (validate != null && Boolean.FALSE.toString().equals(validate.toString())) {
			return;
		}
		try {
			DOMSource domSource = new DOMSource(model.getDocumentElement());
			if ((domSource.getNode() != null)
				&& (domSource.getNode().getAttributes().getNamedItem("xsi:schemaLocation") != null)) {
				
				domSource.getNode().getAttributes().removeNamedItem("xsi:schemaLocation");
			}
		    validator.validate(domSource);
		} catch (Exception e) {
			throw new IllegalArgumentException("XML does not match schema: "
					+ e.getMessage(), e);
		}
	}

	/**
	 * A null model is rendered as an empty string.
	 */
	private String toString(Document model) {
		if (model == null)
			return "";
		Transformer transformer;
		try {
			transformer = TransformerFactory.newInstance().newTransformer();
		} catch (Exception e) {
			throw new IllegalStateException(
					"XML Transfomer cannot be instantiated", e);
		}
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		StreamResult result = new StreamResult(new StringWriter());
		DOMSource source = new DOMSource(model);
		try {
			transformer.transform(source, result);
		} catch (TransformerException e) {
			throw new IllegalStateException("Cannot process XML", e);
		}
		return result.getWriter().toString();
	}

	/**
	 * Sets the phase condition first, because setVariable checks it for schema and request
	 * variables. The service phase stores the root memento. The execute phase prepares one state
	 * memento per registered service.
	 */
	public void setEventType(EventType type, Memento memento) {
		addCondition(COND_TYPE, type.name());
		switch (type) {
		case service:
			setVariable(VAR_ROOT_MEMENTO, memento);
			break;
		case execute:
			for (Map.Entry<String, Object> entry : new HashSet<>(
					getVariables().entrySet())) {
				if (!entry.getKey().startsWith(SCHEME_SCHEMA + "://")) {
					continue;
				}
				SvcURI uri;
				try {
					uri = new SvcURI(entry.getKey());
				} catch (IllegalArgumentException e) {
					Log.log(new IllegalArgumentException(
							"Internal Error: Invalid service registration: " + e.getMessage(), e));
					continue;
				}
				String model = uri.getHost();
				String version = uri.getPort() >= 0 ? "_" + Integer.toString(uri.getPort()) : "_0";
				String mementoPath = PATH_SERVICE_BASE + "/" + model + "/" + version;
				Memento stateMemento = memento.getMemento(mementoPath);
				if (stateMemento == null) {
					stateMemento = memento.setMemento(mementoPath);
				}
				setVariable(getStateURI(uri), stateMemento);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Throws if the phase condition is missing or not a String. valueOf also throws for a name
	 * that is not an EventType.
	 */
	public EventType getEventType() {
		Object type = getCondition(COND_TYPE);
		if (!(type instanceof String)) {
			throw new IllegalArgumentException(
					"Event has no condition svc.type of type String. Illegal event.");
		}
		
		return EventType.valueOf((String) type);
	}

	public void addRequestFromXMLFile(String model, int version, String pluginId, String path)
			throws IOException, IllegalArgumentException {
		try (InputStream in = loadFileFromPlugin(pluginId, path).openStream()) {
			setVariable(getRequestVariableName(model, version, null), in);
		}
	}

	public void addRequestFromObject(ServiceDescriptor service, Object o, boolean overwrite)
			throws IOException, IllegalArgumentException {
		String model = service.getName();
		int version = service.getVersion();
		// Removing the previous request first makes the new object replace it instead of being
		// merged into it.
		if (overwrite) {
			removeVariable(getRequestVariableName(model, version, null));
		}
		addRequestFromObject(model, version, o);
	}

	public void addRequestFromObject(ServiceDescriptor service, Object o)
			throws IOException, IllegalArgumentException {
		String serviceText = service.toString();

		String model = serviceText.substring(0, serviceText.indexOf(' '));
		
		setModuleId(getModuleIdMap().get(SCHEME_REQUEST + "://" + model)) ;
		addRequestFromObject(service.getName(), service.getVersion(), o);
	}

	/**
	 * The object is serialized with Simple XML and submitted as a request string, so it goes
	 * through the same merge and validation as any other request.
	 */
	public void addRequestFromObject(String model, int version, Object o)
			throws IOException, IllegalArgumentException {
		Assert.isNotNull(o, "parameter o must not be null");
		Serializer serializer = new Persister();
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			serializer.write(o, os);
		} catch (Exception e) {
			throw new IOException(e.getMessage());
		}
		String xml = os.toString(StandardCharsets.UTF_8);
		setVariable(getRequestVariableName(model, version, null), xml);
	}

	public void addSchemaFromClass(ServiceDescriptor service,
			Class<?> schemaClass) throws IllegalArgumentException {
		Assert.isNotNull(service, "Parameter service must not be null");
		String model = service.getName();
		int version = service.getVersion();

		Assert.isNotNull(schemaClass, "Parameter schemaClass must not be null");
		ClassValidator validator = new ClassValidator(schemaClass);
		setVariable(getSchemaVariableName(model, version), validator);

		String description = service.getDescription();
		if (description == null) {
			description = "";
		}
		setVariable(getServiceDescriptionVariableName(model, version), service
				.getAutosarVersion()
				+ ":" + description);
	}

	/**
	 * checks, whether the schema of the given service is registered.
	 *
	 * @param service the service descriptor
	 * @return true, if the service is provided
	 * @throws IllegalArgumentException
	 */
	public boolean isServiceProvided(ServiceDescriptor service)
			throws IllegalArgumentException {
		return isServiceProvided(service.getName(), service.getVersion());
	}

	public boolean isServiceProvided(String model, int version)
			throws IllegalArgumentException {
		return getVariableNames()
				.contains(getSchemaVariableName(model, version));
	}

	/**
	 * gets the service description from the name
	 *
	 * @param model the service name
	 * @param version the service version, negative for none
	 * @return the description or null
	 * @throws IllegalArgumentException
	 */
	public String getServiceDescription(String model, int version)
			throws IllegalArgumentException {
		Assert.isNotNull(model, "Parameter model must not be null");
		return (String) getVariable(getServiceDescriptionVariableName(model,
				version));
	}

	public <T> T getRequestAsObject(String model, int version, Class<T> type)
			throws IOException, IllegalArgumentException {
		Assert.isNotNull(model, "Parameter model must not be null");
		Assert.isNotNull(type, "Parameter type mst not be null");
		String xml = (String) getVariable(getXmlVariableName(model, version));
		if (xml == null) {
			return null;
		}
		Persister p = new Persister();
		try {
			return p.read(type, xml);
		} catch (Exception e) {
			throw new IOException(e.getMessage());
		}
	}

	public Memento getStateMemento(String model, int version)
			throws IllegalArgumentException {
		Assert.isNotNull(model, "Parameter model must not be null");
		return (Memento) getVariable(getStateVariableName(model, version));
	}

	/**
	 * load the file from the given path of the plugin with the given plugin id
	 *
	 * @param pluginId
	 * @param path
	 * @return URL of the file
	 * @throws IllegalArgumentException
	 *             if path does not exist as a file.
	 */
	public URL loadFileFromPlugin(String pluginId, String path)
			throws IllegalArgumentException {
		Assert.isNotNull(pluginId, "Parameter plugin must not be null");
		Assert.isNotNull(path, "Parameter path must not be null");
		// A path without a leading "/" is made absolute within the bundle. An unknown plugin or a
		// missing file throws instead of returning null.
		Bundle bundle = Platform.getBundle(pluginId);
		if (bundle == null) {
			throw new IllegalArgumentException("plugin '" + pluginId
					+ "' is unknown");
		}
		if (!path.startsWith("/")) {
			path = "/" + path;
		}
		URL url = FileLocator.find(bundle, new Path(path), null);
		if (url == null) {
			throw new IllegalArgumentException("File '" + path
					+ "' does not exist in plug-in '" + pluginId + "'");
		}
		return url;
	}

	/**
	 * gets a list of all services whose schema is registered in this event.
	 *
	 * @return the list of registered services like ['Memory:1', 'Memory:2']
	 */
	public List<String> listServiceNames() {
		List<String> result = new ArrayList<String>();
		String schemaPrefix = SCHEME_SCHEMA + "://";
		for (String var : getVariableNames()) {
			if (var.startsWith(schemaPrefix)) {
				result.add(var.substring(schemaPrefix.length()));
			}
		}
		return result;
	}

	/**
	 * gets the name of a given service variable name in URI notation
	 * like [scheme://NAME:VERSION]. The variable is not checked for
	 * existence inside the event.
	 *
	 * @param variableName
	 * @return the service name
	 * @throws IllegalArgumentException
	 *             if the variable name is no valid URI
	 */
	public String getServiceName(String variableName)
			throws IllegalArgumentException {
		Assert.isNotNull(variableName, "variableName must not be null");
		// Group 2 is the host, which must start with a letter or digit and may contain dots.
		Matcher matcher = Pattern.compile("^([A-Za-z][A-Za-z0-9+-.]*)://" +
				"([A-Za-z0-9][A-Za-z0-9.]*)((?::[0-9]+)?)((?:#.*)?)$")
				.matcher(variableName);
		if (!matcher.matches()) {
			throw new IllegalArgumentException("'" + variableName
					+ "' is no valid URI");
		}
		return matcher.group(2);
	}

	/**
	 * gets the version of a given service variable name in URI notation
	 * like [scheme://NAME:VERSION]. If no version is given, -1 is returned.
	 * If an illegal URI is given, an exception is thrown. The variable is
	 * not checked for existence inside the event.
	 *
	 * @param variableName
	 * @return the service version or -1
	 * @throws IllegalArgumentException
	 *             if the variable name is no valid URI
	 */
	public int getServiceVersion(String variableName)
			throws IllegalArgumentException {
		Assert.isNotNull(variableName, "variableName must not be null");
		Matcher matcher = Pattern.compile("^([A-Za-z][A-Za-z0-9+-.]*)://" +
				"([A-Za-z0-9][A-Za-z0-9.]*)((?::[0-9]+)?)((?:#.*)?)$")
				.matcher(variableName);
		if (!matcher.matches()) {
			throw new IllegalArgumentException("'" + variableName
					+ "' is no valid URI");
		}
		String port = null;
		if (matcher.groupCount() > 2) {
			port = matcher.group(3);
		}
		port = (port != null && port.length() > 0) ? port.substring(1) : null;
		return (port != null) ? Integer.parseInt(port) : -1;
	}

	/**
	 * gets the variable name for the request variable
	 *
	 * @return the request variable name
	 * @throws IllegalArgumentException
	 */
	public String getRequestVariableName(String model, int version,
			String xpath) throws IllegalArgumentException {
		Assert.isNotNull(model, "Parameter model must not be null");
		if (version >= 0) {
			model += ":" + Integer.toString(version);
		}
		String schema = SCHEME_SCHEMA + "://" + model;
		Assert.isLegal(getVariable(schema) != null, "Unknown model '" + model
				+ "'");
		return SCHEME_REQUEST + "://" + model + ((xpath != null) ? "#" + xpath : "");
	}

	/**
	 * gets the variable name for the xml variable
	 *
	 * @return the xml variable name
	 * @throws IllegalArgumentException
	 */
	public String getXmlVariableName(String model, int version)
			throws IllegalArgumentException {
		Assert.isNotNull(model, "Parameter model must not be null");
		if (version >= 0) {
			model += ":" + Integer.toString(version);
		}
		String schema = SCHEME_SCHEMA + "://" + model;
		Assert.isLegal(getVariable(schema) != null, "Unknown model '" + model
				+ "'");
		return SCHEME_XML + "://" + model;
	}

	/**
	 * gets the variable name for the schema validator
	 *
	 * @return the schema variable name
	 * @throws IllegalArgumentException
	 */
	public String getSchemaVariableName(String model, int version)
			throws IllegalArgumentException {
		Assert.isNotNull(model, "Parameter model must not be null");
		if (version >= 0) {
			model += ":" + Integer.toString(version);
		}
		return SCHEME_SCHEMA + "://" + model;
	}

	/**
	 * gets the variable name for the service description
	 *
	 * @return the description variable name
	 * @throws IllegalArgumentException
	 */
	public String getServiceDescriptionVariableName(String model, int version)
			throws IllegalArgumentException {
		Assert.isNotNull(model, "Parameter model must not be null");
		if (version >= 0) {
			model += ":" + Integer.toString(version);
		}
		return SCHEME_DESCRIPTION + "://" + model;
	}

	/**
	 * gets the variable name for the state memento
	 *
	 * @return the state variable name
	 * @throws IllegalArgumentException
	 */
	public String getStateVariableName(String model, int version)
			throws IllegalArgumentException {
		Assert.isNotNull(model, "Parameter model must not be null");
		if (version >= 0) {
			model += ":" + Integer.toString(version);
		}
		return SCHEME_STATE + "://" + model;
	}

	public String getEcuId() {
		if (m_context instanceof ECUConfigContext) {
			ECUConfigContext ecc = (ECUConfigContext) m_context;
			return (String) ecc.getAttribute("ecuid");	
		} else if (m_context instanceof CodeGeneratorContext) {
			CodeGeneratorContext cgc = (CodeGeneratorContext) m_context;
			return (String) cgc.getVariable("ecuid", String.class, null);
		} else
			throw new IllegalStateException("Unexpected event context: " + m_context);
	}

	public String getTarget() {
		if (m_context instanceof ECUConfigContext) {
			ECUConfigContext ecc = (ECUConfigContext) m_context;
			return (String) ecc.getAttribute("target");	
		} else if (m_context instanceof CodeGeneratorContext) {
			CodeGeneratorContext cgc = (CodeGeneratorContext) m_context;
			return (String) cgc.getVariable("target", String.class, null);
		} else
			throw new IllegalStateException("Unexpected event context: " + m_context);
	}

	public String getDerivate() {
		if (m_context instanceof ECUConfigContext) {
			ECUConfigContext ecc = (ECUConfigContext) m_context;
			return (String) ecc.getAttribute("derivate");	
		} else if (m_context instanceof CodeGeneratorContext) {
			CodeGeneratorContext cgc = (CodeGeneratorContext) m_context;
			return (String) cgc.getVariable("derivate", String.class, null);
		} else
			throw new IllegalStateException("Unexpected event context: " + m_context);
	}


	/**
	 * Returns the first description registered for the type. In a CodeGeneratorContext the first
	 * module id is resolved through the module registry instead.
	 */
	public ModuleDescription getModuleDescriptionByType(String moduleType) {
		if (moduleType == null) {
			return null;	
		}
		
		if (m_context instanceof ECUConfigContext) {
			ECUConfigContext ecc = (ECUConfigContext) m_context;
			List<ModuleDescription> moduleDescriptions = ecc.getModuleDescriptions(moduleType);
			if ((moduleDescriptions != null) && (moduleDescriptions.size() > 0)) {
				return moduleDescriptions.get(0);
			}
		} else if (m_context instanceof CodeGeneratorContext) {
			CodeGeneratorContext cgc = (CodeGeneratorContext) m_context;
			Set<String> moduleIDs = cgc.getModuleIds(moduleType);
			if (!moduleIDs.isEmpty()) {
				String moduleID = moduleIDs.iterator().next();
				if (moduleID != null) {
					return getModuleDescriptionById(moduleID);				
				}
			}
		} else {
			throw new IllegalStateException("Unexpected event context: " + m_context);	
		}
		return null;
	}
	
	/**
	 * Only an ECUConfigContext lists module types; any other context yields an empty, immutable
	 * list.
	 */
	public List<String> getModuleTypes() {
		List<String> ret = Collections.emptyList();
		if (m_context instanceof ECUConfigContext) {
			ret = ((ECUConfigContext)m_context).getModuleDescriptions().stream()
				.map(desc -> desc.getType()).collect(Collectors.toList());
		}
		return ret;
	}
	
	public ModuleDescription getModuleDescriptionById(String moduleId) {
		ModuleRegistry reg = ModuleRegistry.getModuleRegistration(moduleId);
		if (reg != null) {
			return new ModuleDescription(reg);
		}
		
		return null;
	}
	
	/**
	 * returns the DCtxt based on the moduleType.
	 * @param moduleType the module type
	 * @return the DCtxt of the first schema path of the module, or null
	 */
	public DCtxt getModuleConfigDCtxt(String moduleType) {
		ModuleDescription moduleDescription = getModuleDescriptionByType(moduleType);

		if (moduleDescription == null) {
			return null;
		}	
		
		List<String> schemaPaths = moduleDescription.getSchemaPaths();
		if ((schemaPaths != null) && (schemaPaths.size() >= 1)) {
			List<DCtxt> dctxts = getContextDCtxt().getFromSchema(schemaPaths.get(0));
			if ((dctxts != null) && (dctxts.size() >= 1)) {
				return dctxts.get(0);
			}
		} else {
			return null;
		}
		
		return null;
	}

	private DCtxt getContextDCtxt() {
		if (m_context instanceof ECUConfigContext) {
			ECUConfigContext ecc = (ECUConfigContext) m_context;
			return ecc.getDCtxt();
		} else if (m_context instanceof CodeGeneratorContext) {
			CodeGeneratorContext cgc = (CodeGeneratorContext) m_context;
			return cgc.getDCtxtVariable();
		} else
			throw new IllegalStateException("Unexpected event context: " + m_context);		
	}
	
	/**
	 * Validator that checks a source by serializing it to a string and letting Simple XML validate
	 * it against the given class. The Result argument is ignored. A failure becomes a
	 * SAXParseException, which goes to the error handler if one is set and is thrown otherwise.
	 */
	private static class ClassValidator extends Validator {
		private Class<?> m_schema;
		private ErrorHandler m_errorHandler = null;
		public ClassValidator(Class<?> schema) {
			m_schema = schema;
		}
		@Override
		public void reset() {
			return;
		}
		@Override
		public void validate(Source source, Result result) throws SAXException,
				IOException {
			Serializer serializer = new Persister();
			try {
				serializer.validate(m_schema, toString(source));
			} catch (Exception e) {
				SAXParseException se = new SAXParseException(e.getMessage(), new LocatorImpl());
				if (m_errorHandler == null) {
					throw se;
				}
				m_errorHandler.fatalError(se);
			}
		}
		@Override
		public void setErrorHandler(ErrorHandler errorHandler) {
			m_errorHandler = errorHandler;
		}
		@Override
		public ErrorHandler getErrorHandler() {
			return m_errorHandler;
		}
		/**
		 * Resource resolvers are not used; the getter always returns one that resolves nothing.
		 */
		@Override
		public void setResourceResolver(LSResourceResolver resourceResolver) {
			return;
		}
		@Override
		public LSResourceResolver getResourceResolver() {
			return new LSResourceResolver() {
				@Override
				public LSInput resolveResource(String arg0, String arg1, String arg2, String arg3, String arg4) {
					return null;
				}};
		}
		private String toString(Source source) {
			if (source == null) {
				return "";
			}
			Transformer transformer;
			try {
				transformer = TransformerFactory.newInstance().newTransformer();
			} catch (Exception e) {
				throw new IllegalStateException(
						"XML Transfomer cannot be instantiated", e);
			}
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			StreamResult result = new StreamResult(new StringWriter());
			try {
				transformer.transform(source, result);
			} catch (TransformerException e) {
				throw new IllegalStateException("Cannot process XML", e);
			}
			return result.getWriter().toString();
		}
		
		
	}

	/**
	 * Concatenates the prefix, empty when null, with the name and cuts the result to
	 * m_maxShortNameLength characters. With the default of 32, "L_" plus a 40-character name keeps
	 * the first 32 characters. A null name yields null.
	 */
	public String mangleName(String model, String listPrefix, String name) {
		if (name == null) {
			return null;
		}
		String prefix = ((listPrefix != null) ? listPrefix : "");
        StringBuffer mangledName = new StringBuffer(prefix).append(name);
        
        if (mangledName.length() > m_maxShortNameLength) {
        	mangledName.delete(m_maxShortNameLength,mangledName.length());
        }
        return mangledName.toString();
	}

	public void enable() {
		enabled = true;
	}

	public void disable() {
		enabled = false;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public Map<String,String> getModuleIdMap(){
		return moduleIdMap;
	}
	
	public void createRequestIdModuleIDFromExtensionPoint() {
		
		List<String> moduleTypes = getModuleTypes();
	
	
		IExtensionPoint extensionPoint = Platform.getExtensionRegistry().getExtensionPoint(PUSH_EXTN_POINT_NAMESPACE,PUSH_EXTN_POINT_NAME);	
		
		IConfigurationElement[] extensions = extensionPoint.getConfigurationElements();
		for (int i=0; i<extensions.length; i++) {
			if(extensions[i].getName().equals("pushoperation")) {
				IConfigurationElement[] children = extensions[i].getChildren();								
				for (IConfigurationElement iConfigurationElement : children) {					
					if(iConfigurationElement.getName().equals("operationclass")) {						
						IConfigurationElement[] configChildren = iConfigurationElement.getChildren();
						for (IConfigurationElement element : configChildren) {
							if(element.getAttribute(ATTR_NAME).contains(SCHEME_REQUEST + "://") && !moduleIdMap.containsKey(element.getAttribute(ATTR_NAME))){
								String attribute = element.getAttribute(ATTR_NAME);								
								String trimmedAttribute = attribute.trim();
								// the text between "://" and the first "." names the module type
								String moduleType = trimmedAttribute.substring(trimmedAttribute.indexOf(":") +3,trimmedAttribute.indexOf("."));
								String moduleName = getModuleName(moduleTypes,moduleType);
								if (moduleName != null) {
								moduleIdMap.put(element.getAttribute(ATTR_NAME), moduleName);
								}
							}
						}
					}				
				}
				
			}
		}		
	}
	
	public static String getModuleName(List<String> moduleTypes, String searchTerm) {					
			
		for (String item : moduleTypes) {
			if (item.equalsIgnoreCase(searchTerm)) {				
				return item;
			}
		}
					
		return null;
	}
	
	/**
     * the default maximum number of chars an short name shall have
     */
    public static final int DEFAULT_MAX_SHORT_NAME_LENGTH = 32;

	
    ////////////////////////////////////////////////////////////////////////////
    // general constants
    ////////////////////////////////////////////////////////////////////////////

    /** the variable to switch off schema validation when set to "false" */
    public static final String VAR_VALIDATE = "svc.validate";
    /** the variable holding the transaction logs */
    public static final String VAR_TRANSACTION_LOGS = "svc.transactionLogs";
    /** the condition holding the actual event type */
    public static final String COND_TYPE = "svc.type";
    /** the variable holding the root memento */
    public static final String VAR_ROOT_MEMENTO = "svc.memento";

    /** the prefix for a condition indicating the schema of service '&lt;SCHEMA&gt;' is present<br>
     * full form: {@code COND_SCHEMA_PREFIX + "&lt;SCHEMA&gt;"}
     * */
    public static final String COND_SCHEMA_PREFIX = "svc.schema.";
    
    /** prefix for resources pertaining to the actual ecu */
    public static final String COND_ECU_CONFIG_PREFIX = "ecuConfig.";

    //////////////////////////////////////////////////////////////////////////
    // URI scheme types
    //////////////////////////////////////////////////////////////////////////

    /** the scheme prefix for requests
     * <p>
     * Full URI form for all requests that will be processed by a service<br>
     * {@code URI: 'req://&lt;SCHEMA&gt;'}:
     *  merge the request into the existing one.<br>
     *  {@code URI: 'req://&lt;SCHEMA&gt;#&lt;XPATH&gt;'}:
     *  merge into the element pointed to by &lt;XPATH&gt;
     *  Only for {@link SvcRequestsEvent}
     */
    public static final String SCHEME_REQUEST = "req";

    /** the prefix for full xml data in the context with variables. */
    public static final String SCHEME_XML = "xml";

    /** the URI Scheme for service schemas
     * <p>
     * registers {@link Validator} indicating the proper schema for a service with the given schema
     * identifier like 'memory:2'
     * <p>
     * URI: 'schema://&lt;SERVICE&gt;' <br>
     * <b>Only allowed in the
     * registration phase</b>. see {@link EventType#service}<br>
     * <p>
     * Only for {@link SvcRequestsEvent}
     */
    public static final String SCHEME_SCHEMA = "schema";

    /** the URI Scheme for memento data
     * <p>
     * URI: 'state://&lt;SERVICE&gt;' <br>
     * <b>the variable stored with this URI must be of memento type</b>
     * <p>
     * Only for {@link SvcRequestsEvent}
     */
    public static final String SCHEME_STATE = "state";

    /** the URI Scheme for service descriptions: 'desc://&lt;SCHEMA&gt;' */
    public static final String SCHEME_DESCRIPTION = "desc";

    /** the name of the attribute "name" **/
    public static final String ATTRIBUTE_NAME = "name";

    /** the name of the attribute "type" **/
    public static final String ATTRIBUTE_TYPE = "type";

}
