package neo.xredsys.config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Category;

/**
 * Keeps track of the version of components used by X-RedSys.
 * Singleton.
 */
public class VersionManager {
	/** Identifies this class with the Logging kit. */
	static final Category LOGGER = Category.getInstance(VersionManager.class);

	/** The single instance of this class. */
	private static final VersionManager sInstance = new VersionManager();

	/** Access method for this singleton.
	 *  @return The single instance of this class.
	 */
	public static VersionManager getInstance() {
		// The instance is created eagerly when the class loads, so every caller shares it.
		return sInstance;
	}

	/** Set of registered components. */
	private final Set mComponents = new HashSet();

	/** Protected constructor which should only ever be called one time. */
	protected VersionManager() {
	}

	/** Map of plugins. */
	private final Map mPlugins = new HashMap();

	/** List of invalid plugins found.  */
	private final List mInvalidPlugins = new ArrayList();

	/**
	 * Register a component with X-RedSys of which we know the name
	 * and the version number. Override registerComponent for more
	 * details.
	 */
	public void addComponent(final String pComponentName, final String pVersionNumber) {
		registerComponent(pComponentName, pVersionNumber);
	}

	/**
	 * Register a component with X-RedSys of which we know the name
	 * and the version number. Override registerComponent for more
	 * details.
	 */
	public void registerComponent(final String pComponentName, final String pVersionNumber) {
		// No sub-component, and publication id 0; toString treats 0 as "not set".
		registerComponent(pComponentName, pVersionNumber, null);
	}

	/**
	 * Register a component with X-RedSys of which we know the name, sub-component and the version number.
	 * Override registerComponent for more details.
	 */
	public void registerComponent(final String pComponentName, final String pVersionNumber, final String pSubComponentName) {
		registerComponent(pComponentName, pVersionNumber, pSubComponentName, 0);
	}

	/**
	 * Register a component with X-RedSys of which we know the name, the version number and the publication id.
	 * Override registerComponent for more details.
	 */
	public void registerComponent(final String pComponentName, final String pVersionNumber, final int pPublicationId) {
		registerComponent(pComponentName, pVersionNumber, null, pPublicationId);
	}

	/**
	 * Register a component with X-RedSys of which we know the name, subcomponent, the version number and the
	 * publication id. Override registerComponent for more details.
	 */
	public void registerComponent(final String pComponentName, final String pVersionNumber, final String pSubComponentName, final int pPublicationId) {
		registerComponent(pComponentName, pVersionNumber, pSubComponentName, pPublicationId, null);
	}

	/**
	 * Register a component with X-RedSys of which we know the name, sub-component, version number and any
	 * extra information.
	 */
	public void registerComponent(final String pComponentName, final String pVersionNumber, final String pSubComponentName, final int pPublicationId, final String pExtraInfo) {
        // Every overload ends here. Null strings and id 0 mean "absent" and are omitted from
        // toString.
        Component c = new Component();
        c.setName(pComponentName);
        c.setVersion(pVersionNumber);
        c.setSubComponent(pSubComponentName);
        c.setPublicationId(pPublicationId);
        c.setExtraInformation(pExtraInfo);
        registerComponent(c);
    }

    void registerComponent(Component component) {
        // Component does not override equals or hashCode, so the set compares by identity.
        // Registering the same name and version twice keeps both entries.
        mComponents.add(component);
        LOGGER.info("Component registered: " + component);
    }

	/**
	 * Returns a stored Component, or null if not found.
	 */
	public Component getComponent(String pName) {
		// This is a linear scan in HashSet order. If several components share a name, which one is
		// returned is unspecified. A null pName throws a NullPointerException.
		Iterator i = mComponents.iterator();
		while (i.hasNext()) {
			Component c = (Component)i.next();
			if (pName.equals(c.getName())) return c;
		}
		return null;
	}

	/**
	 * Return all stored components names.
	 */
	public Collection getComponentNames() {
		// Names are deduplicated. A component registered with a null name contributes a null
		// entry.
		Collection s = new HashSet();
		Iterator i = mComponents.iterator();
		while (i.hasNext()) {
			Component c = (Component)i.next();
			s.add(c.getName());
		}
		return s;
	}

	public String toString() {
		return mComponents.toString();
	}

	/**
	 * Class for storing information about one component
	 */
	public static class Component {
		private String mName;
		private String mVersion;
		private String mSubComponent;
		private int mPublicationId;
		private String mExtraInformation;

		public String getName() {
			return mName;
		}

		void setName(String pName) {
			mName = pName;
		}

		public String getVersion() {
			return mVersion;
		}

		void setVersion(String pVersion) {
			mVersion = pVersion;
		}

		public String getSubComponent() {
			return mSubComponent;
		}

		void setSubComponent(String pSubComponent) {
			mSubComponent = pSubComponent;
		}

		public int getPublicationId() {
			return mPublicationId;
		}

		void setPublicationId(int pPublicationId) {
			mPublicationId = pPublicationId;
		}

		public String getExtraInformation() {
			return mExtraInformation;
		}

		void setExtraInformation(String pExtraInformation) {
			mExtraInformation = pExtraInformation;
		}

		public String toString() {
			// For example, "[Name=core; Version=1.2]". Only Name is always printed (as "null" when
			// unset). Null fields and a zero publication id are left out.
			return "[" +
				"Name="+mName+
				(mVersion==null ? "" : "; Version="+mVersion)+
				(mSubComponent==null ? "" : "; Sub component="+mSubComponent)+
				(mPublicationId==0 ? "" : "; Publication id="+mPublicationId)+
				(mExtraInformation==null ? "" : "; Extra information="+mExtraInformation)+
				"]";
		}
	}
}
