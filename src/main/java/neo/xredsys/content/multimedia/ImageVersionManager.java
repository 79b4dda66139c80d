/*
 * Loads the image version definitions of each publication from its "/drasatia/image-version" XML
 * resource and caches them per publication id. It keeps all definitions in one map and the
 * original version in a second map. The constructor registers a bus terminal and parses every
 * publication. When that resource is reported as modified, the terminal drops the publication's
 * cache entries. getImageVersionDefs re-parses on a cache miss, and that refills both maps.
 * Parsing goes stream, then DOM, then one ImageVersionDefImpl per version element. A publication
 * whose parse fails ends up with an empty array.
 */
package neo.xredsys.content.multimedia;

import com.drasatia.common.util.xml.MetaInfEntityResolver;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import neo.nursery.GlobalBus;
import neo.util.ExceptionUtil;
import neo.util.StringUtil;
import neo.util.bus.ComponentBus;
import neo.util.bus.Payload;
import neo.xredsys.api.IOAPI;
import neo.xredsys.api.Publication;
import neo.xredsys.content.AbstractManager;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ImageVersionManager extends AbstractManager {

	private static ImageVersionManager imageVersionManager;

	/**
	 * Publication id, autoboxed to an Integer, mapped to the array of all parsed definitions,
	 * original included.
	 */
	private HashMap versionSpecs;

	/**
	 * Publication id mapped to its originalVersion definition. If several exist, the last one
	 * parsed wins.
	 */
	private HashMap orginalMap;

	public ImageVersionManager() {
		if (LOGGER.isDebugEnabled())
			LOGGER.debug("Creates imageversionmanager");

		Terminal term = new Terminal();
		ComponentBus.getInstance().registerTerminal(term);
		initialize();
	}

	private void initialize() {
		parseDef();
	}

	public void refresh() {
		initialize();
	}

	public void parseDef() {
		if (LOGGER.isDebugEnabled())
			LOGGER.debug("Parses definition");
		// Fresh maps are created on every call, so a refresh discards all cached definitions
		// before the reparse.
		versionSpecs = new HashMap();
		orginalMap = new HashMap();
		
		try {
			Publication[] pubs = IOAPI.getAPI().getObjectLoader()
					.getPublications();
			for (int i = 0; i < pubs.length; i++) {
				// Each publication is parsed on its own, so one failure is logged and skipped
				// while the others still load.
				try {
					parseImageVersionDefs(pubs[i]);
				} catch (Throwable e) {
						LOGGER.warn("Parsing for publication '" + pubs[i] 
		                     + "' was unsucsessfull, ignoring. Turn on debug for more information");
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug("Could not parse because of ", e);
						}
				}
			}
		} catch (Exception e) {
			LOGGER.warn("Error while parsing def " + e);
			LOGGER.warn("Error details:", e);
		}
	}

	public ImageVersionDef[] getImageVersionDefs(int pubId) {
		return getImageVersionDefs(pubId, false);
	}
	
	public ImageVersionDef[] getImageVersionDefs(int pubId,
			boolean pIncludeOriginal) {
		if (LOGGER.isDebugEnabled())
			LOGGER.debug("getImageVersionDefs for pubId=" + pubId);
		
		ImageVersionDef[] defs = (ImageVersionDef[]) versionSpecs.get(pubId);
		
		// A miss re-parses and also caches the result. Publications without the resource, or whose
		// parse failed, are not cached, so they are parsed again on every call.
		if (defs == null) {
			defs = parseImageVersionDefs(IOAPI.getAPI().getObjectLoader()
					.getPublicationById(pubId));
		}
		if (defs != null && !pIncludeOriginal) {
			List temp = new ArrayList(defs.length);
			for (int i = 0; i < defs.length; i++) {
				ImageVersionDef def = defs[i];
				if (!def.isOriginal()) {
					temp.add(def);
				}
			}
			defs = (ImageVersionDef[]) temp
					.toArray(new ImageVersionDef[temp.size()]);
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("getImageVersionDefs returns " + defs.length + " items");
			LOGGER.debug("getImageVersionDefs returns " + defs);
		}
		return defs;
	}

	ImageVersionDef getOriginalVersionDef(int pubId) {
		if (LOGGER.isDebugEnabled())
			LOGGER.debug("original version for publication " + pubId);
		// Unlike getImageVersionDefs, this does not parse on a miss. After an invalidation it
		// returns null until getImageVersionDefs has re-parsed that publication.
		ImageVersionDef original = (ImageVersionDef) orginalMap.get(pubId);
		if (LOGGER.isDebugEnabled())
			LOGGER.debug("original version for publication is " + original);
		return original;
	}

	public String getOriginal(int pubId) {
		ImageVersionDef original = getOriginalVersionDef(pubId);
		if (original != null) {
			return original.getId();
		} else {
			return null;
		}
	}

	public ImageVersionDef[] parseImageVersionDefs(InputStream pInputStream) throws IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		Document document;
		try {
			// External general and parameter entities are turned off, and any other entities go
			// through MetaInfEntityResolver.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setEntityResolver(new MetaInfEntityResolver());
			document = builder.parse(pInputStream);
		} catch (ParserConfigurationException e) {
			// Parser setup and parse errors are rethrown as IOException with the original
			// exception as the cause.
			throw (IOException) ExceptionUtil.initCause(
					new IOException(e.getMessage()), e);
		} catch (SAXException e) {
			throw (IOException) ExceptionUtil.initCause(
					new IOException(e.getMessage()), e);
		}
		return parseImageVersionDefs(document);
	}
	
	public ImageVersionDef[] parseImageVersionDefs(Publication pPublication) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Parses definition of publication " + pPublication.getName());
		}
		
		final InputStream versionStream = pPublication
				.getResourceAsStream("/drasatia/image-version");
		
		ImageVersionDef[] defintions;
		
        if (versionStream != null) {
			defintions = parseImageVersionDefs(versionStream, pPublication.getId());
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Finished parsing definition for publication " + pPublication.getName());
			}
		} else {
			LOGGER.warn("No /drasatia/image-version resource found for publication " + pPublication.getName());
			// This empty array is returned but not cached.
			defintions = new ImageVersionDef[0];
		}
        
        return defintions;
	}
	
	/**
	 * @deprecated use {@link #parseImageVersionDefs(Publication)}
	 */
	public void parseDef(Publication pPub) {
		parseImageVersionDefs(pPub);
	}

	
	ImageVersionDef[] parseImageVersionDefs(InputStream pInputStream, int pPublicationId) {
		ImageVersionDef[] definitions;
		try {
			definitions = parseImageVersionDefs(pInputStream);
			for (int i = 0; i < definitions.length; i++) {
				final ImageVersionDef definition = definitions[i];
				// Originals are recorded separately so that getOriginal can find them without
				// scanning the array.
				if (definition.isOriginal()) {
					orginalMap.put(pPublicationId, definition);
				}
			}
			versionSpecs.put(pPublicationId, definitions);
			
			
		} catch (Exception e) {
			LOGGER
					.warn("Error while parseing imageVersions.xml ("
							+ e
							+ "). Will not be able to generate new image versions. Turn on debug to get more information.");
			LOGGER.debug("Stacktrace:", e);
			definitions = new ImageVersionDef[0];
		}
		return definitions;
	}
	
	
	/**
	 * Looks up a non-original version definition by its id.
	 * 
	 * @param versionId
	 * @param publicationId
	 * @return the definition, or null if none has the id
	 */
	public ImageVersionDef getImageVersionDef(String versionId, int publicationId) {
		// Uses the variant that excludes originals, so an originalVersion id is never matched
		// here.
		ImageVersionDef[] defs = getImageVersionDefs(publicationId);
		for (int i = 0; i < defs.length; i++) {
			if (defs[i].getId().equals(versionId))
				return defs[i];
		}
		return null;
	}

	/**
	 * @deprecated use {@link #parseImageVersionDefs(InputStream, int)}
	 */
	public void parseDef(InputStream pInputStream, int publicationID) {
		parseImageVersionDefs(pInputStream, publicationID);
	}

	private ImageVersionDef[] parseImageVersionDefs(Document doc) {
		ArrayList versions = new ArrayList();

		Element imageDef = doc.getDocumentElement();
		NodeList children = imageDef.getChildNodes();
		// Only direct children of the root element are read, and other node names are ignored.
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeName().equals("originalVersion")) {
				child.getAttributes().getNamedItem("id")
						.getNodeValue();
				// Original versions are added without the isValid check that plain versions must
				// pass.
				ImageVersionDefImpl origDef = (ImageVersionDefImpl) parseVersionNode(child);
				origDef.setOriginal(true);
				versions.add(origDef);
			}
			if (child.getNodeName().equals("version")) {
				ImageVersionDef def = parseVersionNode(child);
				if (def.isValid()) {
					versions.add(def);
				} else {
					LOGGER.error("Version is not a valid definition:"
							+ def);
				}
			}
		}
		return (ImageVersionDef[]) versions
				.toArray(new ImageVersionDef[versions.size()]);
	}

	private ImageVersionDef parseVersionNode(Node pVersion) {
		NodeList list = pVersion.getChildNodes();
		ImageVersionDefImpl def = new ImageVersionDefImpl();
		// Defaults are applied before the child elements, so a format element overrides jpeg and a
		// fallback element overrides copy.
		setDefaults(def);
		def.setOriginal(pVersion.getNodeName().equals("originalVersion"));
		NamedNodeMap attributes = pVersion.getAttributes();
		if (attributes != null) {
			if (pVersion.getAttributes().getNamedItem("id") != null) {
				String id = pVersion.getAttributes().getNamedItem("id")
						.getNodeValue();
				def.setId(id);
				if (LOGGER.isDebugEnabled())
					LOGGER.debug("parsing pVersion " + id);
			} else {
				LOGGER.error("Id of version has to be defined!");
			}
		}
		// When an element appears more than once, the last one wins, except for labels and
		// parameters, which are stored under their own keys.
		for (int i = 0; i < list.getLength(); i++) {
			Node tmp = list.item(i);
			if (tmp.getNodeName().equals("maxHeight")) {
				parseMaxHeight(def, tmp);
			} else if (tmp.getNodeName().equals("maxWidth")) {
				parseMaxWidth(def, tmp);
			} else if (tmp.getNodeName().equals("fallback")) {
				parseFallback(def, tmp);
			} else if (tmp.getNodeName().equals("format")) {
				parseFormat(def, tmp);
			} else if (tmp.getNodeName().equals("parameter")) {
				parseParameter(def, tmp);
			} else if (tmp.getNodeName().equals("pluginGenerator")) {
				parsePlugin(def, tmp);
			} else if (tmp.getNodeName().equals("label")) {
				parseLabel(def, tmp);
			}
		}

		if (LOGGER.isDebugEnabled())
			LOGGER.debug("adding version " + def);
		return def;
	}

	private void setDefaults(ImageVersionDefImpl pDef) {
		pDef.setFallbackOperation(ImageVersionDef.FALLBACK_COPY);
		pDef.setFormat("jpeg");
	}

	private void parseLabel(ImageVersionDefImpl pDef, Node pNode) {
	    String label = null;
	    if (pNode.getFirstChild() != null) {
	        label = pNode.getFirstChild().getNodeValue();
	    }
        // A label element without a lang attribute sets the global label.
        Node langAttr = pNode.getAttributes().getNamedItem("lang");
        String lang = null;
        if (langAttr != null) {
            lang = langAttr.getNodeValue();
        }
        if (StringUtil.isEmpty(label)) {
            label = lang; // without text the language serves as label
        }
        pDef.setLabel(lang, label);
	}

	private void parseParameter(ImageVersionDefImpl pDef, Node pNode) {

		NamedNodeMap attributes = pNode.getAttributes();
		String key = null;
		String value = null;
		if (attributes != null) {
			for (int k = 0; k < attributes.getLength(); k++) {
				Node tmp = attributes.item(k);
				// Attribute names are matched ignoring case, and the parameter is stored only when
				// both name and value are present.
				if (tmp.getNodeName().equalsIgnoreCase("name")) {
					key = tmp.getNodeValue();
				} else if (tmp.getNodeName().equalsIgnoreCase("value")) {
					value = tmp.getNodeValue();
				}
			}
		}
		if (key != null && value != null) {
			pDef.setParameter(key, value);
		}
	}

	private void parsePlugin(ImageVersionDefImpl def, Node node) {
		NamedNodeMap attributes = node.getAttributes();
		Plugin plugin = new Plugin();
		if (attributes != null) {
			for (int i = 0; i < attributes.getLength(); i++) {
				Node tmp = attributes.item(i);
				if (tmp.getNodeName().equals("class")) {
					plugin.setPluginClass(tmp.getNodeValue());
					// The plugin is attached only when a class attribute exists. Without one, the
					// nested parameters are still parsed but end up in an object that is not kept.
					def.setPlugin(plugin);
				}
			}
		}
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeName().equalsIgnoreCase("parameter")) {
				attributes = child.getAttributes();
				String key = null;
				String value = null;
				if (attributes != null) {
					for (int k = 0; k < attributes.getLength(); k++) {
						Node tmp = attributes.item(k);
						if (tmp.getNodeName().equalsIgnoreCase("name")) {
							key = tmp.getNodeValue();
						} else if (tmp.getNodeName().equalsIgnoreCase("value")) {
							value = tmp.getNodeValue();
						}
					}
				}
				if (key != null && value != null) {
					plugin.setParameter(key, value);
				}
			}
		}
	}

	private void parseFormat(ImageVersionDefImpl def, Node node) {
		NamedNodeMap attributes = node.getAttributes();
		if (attributes != null) {
			for (int i = 0; i < attributes.getLength(); i++) {
				Node tmp = attributes.item(i);
				if (tmp.getNodeName().equals("name")) {
					def.setFormat(tmp.getNodeValue());
				} else if (tmp.getNodeName().equals("compression")
						|| tmp.getNodeName().equals("quality")) {
					def.setQuality(tmp.getNodeValue());
				} else if (tmp.getNodeName().equals("sharpen")) {
					def.setSharpening(tmp.getNodeValue());
				}
			}
		}
	}

	private void parseFallback(ImageVersionDefImpl def, Node node) {
		NamedNodeMap attributes = node.getAttributes();
		if (attributes != null) {
			attributes = node.getAttributes();
			for (int i = 0; i < attributes.getLength(); i++) {
				Node tmp = attributes.item(i);
				if (tmp.getNodeName().equals("operation")) {
					def.setFallbackOperation(tmp.getNodeValue());
				}
			}
		}
	}

	private void parseMaxHeight(ImageVersionDefImpl def, Node node) {
		NamedNodeMap attributes = node.getAttributes();
		if (attributes != null) {
			attributes = node.getAttributes();
			for (int i = 0; i < attributes.getLength(); i++) {
				Node tmp = attributes.item(i);
				if (tmp.getNodeName().equals("pix")) {
					// Integer.parseInt throws on non-numeric text, and that ends the parse of the
					// whole resource.
					def.setMaxHeight(Integer.parseInt(tmp.getNodeValue()));
				}
			}
		}
	}

	private void parseMaxWidth(ImageVersionDefImpl def, Node node) {
		NamedNodeMap attributes = node.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Node tmp = attributes.item(i);
			if (tmp.getNodeName().equals("pix")) {
				def.setMaxWidth(Integer.parseInt(tmp.getNodeValue()));
			}
		}
	}

	public static ImageVersionManager getImageVersionManager() {
		// The manager is looked up once from GlobalBus and then reused through the static field.
		if (imageVersionManager == null) {
			imageVersionManager = (ImageVersionManager) GlobalBus
					.lookupSafe("/neo/io/managers/ImageVersionManager");
		}
		return imageVersionManager;
	}

	private void invalidate(int publicationId) {
		// The keys are boxed the same way as the autoboxed puts, so these removals match. The next
		// getImageVersionDefs call re-parses.
		versionSpecs.remove(Integer.valueOf(publicationId));
		orginalMap.remove(Integer.valueOf(publicationId));
	}

	class Terminal implements neo.util.bus.Terminal {
		private String id;

		public void acceptPayload(Payload pPayload) {
			// Only resource-modified payloads that carry a non-zero publication id and name the
			// image-version resource clear a cache entry.
			if ("com.drasatia.publication.resource-modified".equals(pPayload
					.getType())
					&& pPayload.getPublicationId() != 0
					&& "/drasatia/image-version".equals(pPayload
							.getAttribute("resource"))) {
				// Invalidate this publicationId
				LOGGER.info("Refreshing imageversions");
				
				invalidate(pPayload.getPublicationId());
			}
		}

		public String getName() {
			return "ImageVersionManager";
		}

		public void setTerminalId(String tid) {
			id = tid;
		}

		public String getTerminalId() {
			return id;
		}
	}

}
