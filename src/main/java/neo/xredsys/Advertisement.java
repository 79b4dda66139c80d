/*
 * Declares an abstract persistent advertisement type with no members of its own.
 */
package neo.xredsys;

import neo.dbaccess.Persistent;

public abstract class Advertisement extends Persistent {
}
