package neo.xredsys.auth;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.security.Permission;
import java.security.Permissions;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import neo.nursery.AbstractNurseryService;
import neo.nursery.GlobalBus;
import neo.xredsys.content.XMLConverter;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The role manager is the service that loads permission roles from an xml file
 * into memory and returns permissions depending of requested role. The role
 * manager does never change the given permissions.
 */
public class RoleManager extends AbstractNurseryService {

    /**
     * Map with roles.
     */
    private Map<String, Map<String, Permissions>> mRoles =
        new HashMap<String, Map<String, Permissions>>();

    /**
     * Map with role types.
     */
    private Map<String, String> mRoleTypeMap = new HashMap<String, String>();

    /**
     * Inverse role map. Used for looking up roles based on type.
     */
    private Map<String, List<String>> mInverseRoleTypeMap =
        new HashMap<String, List<String>>();
    /**
     * Cache of created permissions, keyed by path and role.
     */
    private Map<String, Map<String, Permissions>> mCache =
        new HashMap<String, Map<String, Permissions>>();

    /**
     * Current plugin type. Only used when reading roles.xml.
     */
    private String mPluginType = null;

  /**
   * Logger.
   */
  protected final Logger LOGGER = Logger.getLogger(getClass());

  /**
   * Roles are read once at start. A core roles.xml missing from the class path throws out of
   * parse() and stops the service from starting.
   */
  protected void startService() throws Exception {
        parse();
    }

    /**
     * Nothing to release; the loaded roles stay in memory.
     */
    protected void stopService() {
    }


    /**
     * This method will attempt to create a permission of class specified
     * in the first parameter.
     *
     * @param permClass Class to instantiate.
     * @param args Parameter types of the permission constructor.
     * @param parameters Objects to use as parameters to constructor.
     *
     * @return Reference to the created permission object.
     *
     * @throws NoSuchMethodException
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    private Permission createPermission(final Class permClass,
                                 Class[] args,
                                 Object[] parameters) throws
        NoSuchMethodException,
        InstantiationException,
        IllegalAccessException,
      InvocationTargetException {

        Constructor c;

      // Attempt to load with regular parameters.
      try {
            // getConstructor needs the exact public parameter types. Every type built by the
            // parser is String.
            c = permClass.getConstructor(args);
        } catch (NoSuchMethodException e) {
            // Retry with an extra trailing String parameter set to null.
            Class[] tmp = new Class[args.length + 1];
            // Example: args [String] for a class with only a (String path, String actions)
            // constructor. The retry finds that constructor and passes null as the actions.
            System.arraycopy(args, 0, tmp, 0, args.length);
            tmp[args.length] = String.class;

            Object[] tmpParams = new Object[parameters.length + 1];
            System.arraycopy(parameters, 0, tmpParams, 0, parameters.length);
            tmpParams[parameters.length] = null;

            args = tmp;
            parameters = tmpParams;

            // If this also fails, the NoSuchMethodException goes to the caller, which logs it and
            // skips that permission.
            c = permClass.getConstructor(args);
        }

        // An exception thrown by the constructor arrives wrapped in InvocationTargetException.
        Permission permission = (Permission)c.newInstance(parameters);

        return permission;
    }

    /**
     * Get the instance of this service.
     *
     * @return Reference to the instance.
     */
    public static synchronized RoleManager getInstance() {
        // The service is resolved by its bus path; this class holds no static reference to it.
        return (RoleManager)GlobalBus.lookupSafe("/neo/io/managers/"
                                                 + "RoleManager");
    }

    /**
     * Location of file containing roles.
     */
    private static final String ROLES_LOCATION = "security/roles.xml";

  /**
   * Attempt to parse roles.xml as a class path resource.
   */
  private void parse() {
      // The core file is read first, then every plugin file. All of them fill the same maps, and a
      // role name defined again replaces the earlier definition.
      XMLConverter xmlConverter = getXMLConverter();

        try {
          ClassLoader cl = getClass().getClassLoader();
          InputStream in = cl.getResourceAsStream(ROLES_LOCATION);

          if (in != null) {
            if (LOGGER.isDebugEnabled()) {
              LOGGER.debug("Reading " + ROLES_LOCATION + " from resources.");
            }

            try {
              xmlConverter.parseSAX(in, new RoleParser());
            } finally {
              in.close();
            }
          } else {
              LOGGER.error("Unable to load " + ROLES_LOCATION + " from "
                           + "class path");
              // Thrown rather than logged: only IOException and SAXException are caught below, so
              // this ends startup.
              throw new RuntimeException("Unable to load " + ROLES_LOCATION
                                      + " from class path");
          }
      } catch (IOException ioe) {
          // A read or parse error here is only logged. Roles handled before the error stay loaded,
          // and plugin files are still read.
          LOGGER.error("Could not load roles.xml using location " + ROLES_LOCATION,
                            ioe);
      } catch (SAXException saxe) {
          LOGGER.error("roles.xml found in " + ROLES_LOCATION
                            + " is not a valid xml file", saxe);
      }

      try {
        // Every class path resource with this name is one plugin's role file, and each is parsed
        // in turn.
        String marker = "com/drasatia/plugin/roles.xml";
        Enumeration<URL> e = RoleManager.class.getClassLoader().
          getResources(marker);

        if (e.hasMoreElements()) {
          while (e.hasMoreElements()) {
            URL u = e.nextElement();
            LOGGER.info("Found roles.xml from  " + u + ".");
            InputStream stream = null;

            try {
              stream = u.openStream();
              // A plugin file that fails is logged and skipped; the other files are still read.
              xmlConverter.parseSAX(stream, new RoleParser());
            } catch (IOException ioe) {
              LOGGER.error("Could not load roles.xml using location " + u,
                                ioe);
            } catch (SAXException saxe) {
                LOGGER.error("roles.xml found in " + u + " is not a valid xml "
                                + "file", saxe);
            } finally {
              // Closed in finally so the stream is released whether or not parsing succeeds.
              if (stream != null) {
                try {
                  stream.close();
                } catch (IOException ioe) {
                  LOGGER.warn("Could not close stream:" + ioe);
                  if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("StackTrace:", ioe);
                  }
                }
              }
            }
          }
        }
      } catch (IOException e) {
        LOGGER.error("Exception caught while loading roles.xml", e);
      }
    }

    /**
     * Allows overriding in unit tests.
     *
     * @return An <code>XMLConverter</code>.
     */
    protected XMLConverter getXMLConverter() {
        return XMLConverter.getInstance();
    }

    /**
     * Returns a map of role names that can be parsed to get all roles.
     *
     * @return map with roles and role types,
     */
    public Map<String, String> getRoles() {
        // Returns a shallow copy, so callers cannot change the role-to-type map. Keys and values
        // are strings.
        return (Map<String, String>)((HashMap)mRoleTypeMap).clone();
    }

    /**
     * Get the type of a role.
     *
     * @param pRole Role name.
     *
     * @return Type of role.
     */
    public String getRoleType(final String pRole) {
        // Returns null for an unknown role.
        return mRoleTypeMap.get(pRole);
    }

    /**
     * Get a listing of all roles for a specific type. The type is defined in
     * each role mapping in roles.xml.
     *
     * @param pType Type name.
     *
     * @return List with all roles with requested type. Returns
     * <code>null</code> if type does not exist.
     */
    public List<String> getRoles(final String pType) {
        // Returns the list held here, so changes made by a caller show up in later lookups.
        return mInverseRoleTypeMap.get(pType);
    }

    /**
     * Returns mapped permissions for provided role.
     *
     * @param pPath Path of resource permissions should be created for.
     * @param pRole Role name.
     *
     * @return Permissions representing the provided role. If role does not
     * exist, an empty permission object is returned.
     */
    public Permissions getPermissions(final String pPath, final String pRole) {
        Permissions p  = new Permissions();
        // "default" is mapped in every role to the set of the role's own type, so this returns the
        // permissions of that type.
        getPermissions(pPath, pRole, "default", p);

        return p;
    }

    /**
     * Returns mapped permissions for provided role.
     *
     * @param pPath Path of resource permissions should be created for.
     * @param pRole Role name.
     * @param pType Type that should be returned.
     *
     * @return Permissions representing the provided role. If role does not
     * exist, an empty permission object is returned.
     */
    public Permissions getPermissions(final String pPath,
                               final String pRole,
                               final String pType) {
        Permissions p = new Permissions();
        getPermissions(pPath, pRole, pType, p);

        return p;
    }

    /**
     * Populates provided permission with role-mapped permissions.
     *
     * @param pRole Name of role to load.
     * @param pPerm Permissions object to add objects to.
     */
    public void getPermissions(final String pRole, final Permissions pPerm) {
        // With a null path the cache key starts with the text "null". newInstance then keeps each
        // permission's own name.
        getPermissions(null, pRole, "default", pPerm);
    }

    /**
     * Populates provided permission with role-mapped permissions. The
     * provided type defines which permissions that should be "returned".
     *
     * @param pRole Name of role to load.
     * @param pType Type of permissions to load.
     * @param pPerm Permissions object to add objects to.
     */
    public void getPermissions(final String pRole,
                               final String pType,
                               final Permissions pPerm) {
        getPermissions(null, pRole, pType, pPerm);
    }

    /**
     * Populates provided permission with role-mapped permissions. The
     * provided type defines which permissions that should be "returned".
     *
     * @param pPath Path of resource permissions should be created for.
     * @param pRole Name of role to load.
     * @param pType Type of permissions to load.
     * @param pPerm Permissions object to add objects to.
     */
    public synchronized void getPermissions(final String pPath,
                               final String pRole,
                         final String pType,
                               final Permissions pPerm) {
        // Results are cached per path+role key and then per type. Example: path "/a" and role
        // "editor" give the key "/aeditor".
        Permissions role = null;
        StringBuilder key = new StringBuilder();
        key.append(pPath);
        key.append(pRole);


        Map<String, Permissions> type = mCache.get(key.toString());
        boolean cache = true;
        Permissions tmp = null;

        Map<String, Permissions> orgType = mRoles.get(pRole);
        // An unknown role leaves pPerm unchanged and creates no cache entry.
        if (orgType == null) {
            LOGGER.warn("Role with name=" + pRole + " not found.");
            return;
        }

        // First request for this key: register an empty type map now, and build the set for this
        // type from the role below.
        if (type == null) {
            tmp = new Permissions();
            type = new HashMap<String, Permissions>();
            role = orgType.get(pType);
            mCache.put(key.toString(), type);
            cache = false;
        }

        // The key is cached but this type is not built yet, so it is built from the role.
        if (cache) {
            role = type.get(pType);
            if (role == null) {
                tmp = new Permissions();
                role = orgType.get(pType);
                cache = false;
            }
        }

        // An unknown type adds nothing. The type map created above stays cached for the key, and a
        // later call with a valid type fills it.
        if (role == null) {
            LOGGER.warn("Type " + pType + " does not exist for role with "
                        + "name=" + pRole + ".");
            return;
        }

        Enumeration<Permission> e = role.elements();

        while (e.hasMoreElements()) {
            Permission p = e.nextElement();

            // On a miss, each role permission is re-targeted to pPath through newInstance and kept
            // for the cache. On a hit, the cached, already re-targeted permissions are used as
            // they are.
            if (!cache) {
                if (p instanceof ECEPermission) {
                    p = ((ECEPermission)p).newInstance(pPath);
                }

                if (LOGGER.isDebugEnabled()) {
                  LOGGER.debug(pPath + ", " + pRole + ", " + pType + ": " + p);
                }

                tmp.add(p);
            }

            // pPerm receives the same permission instances that the cache holds.
            pPerm.add(p);
        }

        if (tmp != null) {
            // Made read-only before it is stored, because the set is shared with every later call
            // for this key and type.
            tmp.setReadOnly();
            type.put(pType, tmp);
        }

        if (LOGGER.isDebugEnabled()) {
          // tmp is null when the result came from the cache.
          LOGGER.debug("Cached roles:\n" + tmp);
        }
    }

    /**
     * SAX parser for roles.xml.
     */
    class RoleParser extends DefaultHandler {
        /**
         * Permission state is reset at the end of each permission element, and role state at the
         * end of each role element.
         */
        private StringBuilder mActions = null;
        private List<String> mParameters = null;
        private StringBuilder mBuffer = null;
        private String mRoleType = null;
        private String mPermissionType = null;
        private String mCurrentPermission = null;
        private String mCurrentRole = null;

        /**
         * Receives characters in a character buffer.
         *
         * @param ch Characters as a character array.
         * @param start Start index inside character array.
         * @param length Length of array.
         *
         * @throws SAXException If it fails handling the character event.
         */
        public void characters(final char[] ch,
                               final int start,
                               final int length) throws SAXException {
            // Text is only collected inside action and parameter elements. SAX may deliver it in
            // several chunks, so the chunks are appended.
            if (mBuffer != null) {
                mBuffer.append(ch, start, length);
            }
        }

        /**
         * Receives notification of the end of an element.
         *
         * @param pNameSpace Element namespace.
         * @param pLocalName Element local name.
         * @param pQName Element name with prefix.
         *
         * @throws SAXException If it fails handling the end element event.
         */
        public void endElement(final String pNameSpace,
                               final String pLocalName,
                               final String pQName)
            throws SAXException {
            // Actions are joined with commas: <action>read</action><action>write</action> gives
            // "read,write".
            if ("action".equals(pQName)) {
                if (mActions == null) {
                    mActions = new StringBuilder();
                }

                if (mActions.length() > 0) {
                    mActions.append(",");
                }

                mActions.append((Object) mBuffer);

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Added action " + mBuffer.toString());
                }

                mBuffer = null;
            } else if ("parameter".equals(pQName)) {
                String param = mBuffer.toString();

                // A {name} placeholder is replaced by that system property. The name runs from the
                // first "{" to the last "}". Example: "{x}/roles" with x set to "/opt" gives
                // "/opt/roles". An unset property leaves the text unchanged.
                int start = param.indexOf("{");

                if (start >= 0) {
                    int end = param.lastIndexOf("}");
                    String tmp = null;

                    if (end > 0) {
                        tmp = System.getProperty(param.substring(start + 1, end));
                    }

                    if (tmp != null) {
                        param = param.substring(0, start) + tmp +
                            param.substring(end + 1);
                    }
                }

                mParameters.add(param);

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Added parameter " + param);
                }

                mBuffer = null;
            } else if ("permission".equals(pQName)) {

                try {
                    Class permClass = Class.forName(mCurrentPermission);

                    // A blank type attribute puts the permission into the set of the role's own
                    // type.
                    Map<String, Permissions> roleType = mRoles.get(mCurrentRole);
                    String type;
                    if (StringUtils.isBlank(mPermissionType)) {
                        type = mRoleType;
                    } else {
                        type = mPermissionType;
                    }
                    // This set exists: role start created the set for the role type, and
                    // permission start created any other type.
                    Permissions perm = roleType.get(type);

                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Added permission "
                                     + mCurrentPermission
                                     + " to role "
                                     + mCurrentRole
                                     + "with type "
                                     + type);
                    }

                    Object[] parameters = null;
                    Class[] args = null;

                    // Constructor argument order is the parameters, then pluginType, then actions.
                    // Example: two parameters with both pluginType and actions give [p1, p2,
                    // pluginType, actions].
                    if (mParameters != null) {
                        parameters =
                            new Object[mParameters.size() +
                                       (mActions == null ? 0 : 1) +
                                       (StringUtils.isBlank(mPluginType)
                                        ? 0 :
                                        1)];

                        args = new Class[parameters.length];

                        for (int i = 0; i < mParameters.size(); i++) {
                            parameters[i] = mParameters.get(i);
                            args[i] = parameters[i].getClass();
                        }
                    } else if (mActions != null) {
                        parameters = new Object[1];
                    }

                    if (!StringUtils.isBlank(mPluginType)) {
                        // pluginType goes last, or second to last when actions follow it.
                        int index = args.length - 1;
                        if (mActions != null) {
                            index = args.length - 2;
                        }

                        parameters[index] = mPluginType;
                        args[index] = String.class;
                    }

                    if (mActions != null) {
                        parameters[parameters.length - 1] = mActions.toString();
                        args[args.length - 1] = String.class;
                    }

                    // If no constructor matches these exact types, createPermission retries with
                    // an extra trailing null String.
                    Permission permission = createPermission(permClass,
                                                             args,
                                                             parameters);

                    perm.add(permission);
                    mPermissionType = null;

                } catch (Exception e) {
                    LOGGER.error("Could not create permission using class "
                                  + mCurrentPermission, e);
                }

                // Reset on both success and failure, so nothing carries over to the next
                // permission.
                mActions = null;
                mParameters = null;
                mCurrentPermission = null;
                mPluginType = null;

            } else if ("role".equals(pQName)) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Added role " + mCurrentRole);
                }

                // At role end every type set is made read-only. "default" and the role type share
                // one object, so that object is sealed once for both.
                Map<String, Permissions> roleType = mRoles.get(mCurrentRole);
                Iterator<Permissions> it = roleType.values().iterator();
                while (it.hasNext()) {
                    it.next().setReadOnly();
                }

                mCurrentRole = null;
                mRoleType = null;
            }
        }

        /**
         * Receives notification of the start of an element.
         *
         * @param pNameSpace Element namespace.
         * @param pLocalName Element local name.
         * @param pQName Element name with prefix.
         * @param atts Attributes for the element.
         *
         * @throws SAXException If it fails handling the start element event.
         */
        public void startElement(final String pNameSpace,
                                 final String pLocalName,
                                 final String pQName,
                                 final Attributes atts)
            throws SAXException {

            if ("action".equals(pQName)) {
                mBuffer = new StringBuilder();
            } else if ("parameter".equals(pQName)) {
                mBuffer = new StringBuilder();
            } else if ("permission".equals(pQName)) {
                mCurrentPermission = atts.getValue("class");
                mParameters = new ArrayList<String>();
                mPermissionType = atts.getValue("type");
                // Sets for types other than the role's own are created the first time a permission
                // names them.
                if (!StringUtils.isBlank(mPermissionType)
                    && !mPermissionType.equals(mRoleType)) {

                    Map<String, Permissions> roleType = mRoles.get(mCurrentRole);
                    Permissions p = roleType.get(mPermissionType);
                    if (p == null) {
                        p = new Permissions();
                        roleType.put(mPermissionType, p);
                    }
                }

                // When not blank, pluginType becomes an extra String constructor argument.
                mPluginType = atts.getValue("pluginType");
            } else if ("role".equals(pQName)) {
                Permissions p = new Permissions();
                Map<String, Permissions> roleType = new HashMap<String, Permissions>();

                mCurrentRole = atts.getValue("name");
                mRoleType = atts.getValue("type");
                // The role type and "default" point to the same Permissions object, so permissions
                // of the role type are also returned for "default".
                roleType.put(mRoleType, p);
                roleType.put("default", p);
                // A role name seen again replaces the earlier definition and is appended to the
                // type's list a second time.
                mRoles.put(mCurrentRole, roleType);
                mRoleTypeMap.put(mCurrentRole, mRoleType);

                List<String> roles = mInverseRoleTypeMap.get(mRoleType);

                if (roles == null) {
                    roles = new ArrayList<String>();
                    mInverseRoleTypeMap.put(mRoleType, roles);
                }

                roles.add(mCurrentRole);
            }
        }
    }
}
