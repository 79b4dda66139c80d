package neo.xredsys.auth;

import com.google.common.base.Joiner;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.security.Permission;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.log4j.Logger;

/**
 * Permission abstraction. All our "custom" permissions are based on this class.
 * @see Permission
 */
public abstract class ECEPermission extends Permission {

	/** List of actions. */
	protected Set<String> mActions = new TreeSet<String>();

	/** Log4j instance. */
	protected transient Logger LOGGER = Logger.getLogger(getClass());

	/**
	 * Constructor with the base permission to copy.
	 * @param pPermission base permission
	 * @param pName name
	 */
	protected ECEPermission(ECEPermission pPermission, String pName) {
		// The actions are copied into a new set, so merging into the copy never changes the source
		// permission.
		super(pName);
		this.mActions = new TreeSet<String>(pPermission.mActions);
	}

	public ECEPermission(String pName, String pAction) {
		super(pName);

		// Without a comma the action is kept verbatim. Otherwise it is split on commas and spaces.
		// "read, write" gives {read, write}, but "read write" gives the single action "read
		// write".
		if (pAction.indexOf(",") < 0) {
			this.mActions.add(pAction);
		}
		else {
			StringTokenizer st = new StringTokenizer(pAction, ", ");
			while (st.hasMoreTokens()) {
				this.mActions.add(st.nextToken());
			}
		}
	}

	public ECEPermission newInstance() {
		return newInstance(null);
	}

	public abstract ECEPermission newInstance(String pName);

	/** {@inheritDoc} */
	@Override
	public final boolean implies(Permission pPermission) {
		// implies() is final. Subclasses define their rules in isAllowedWith.
		boolean implies = isAllowedWith(pPermission);

		if (this.LOGGER.isDebugEnabled()) {
			this.LOGGER.debug(this + (implies ? " implies " : " does not imply ") + pPermission);
		}

		return implies;
	}

	/**
	 * Auxiliary function to check the permission.
	 * @param pPermission permission to check
	 * @return allowed ?
	 */
	protected abstract boolean isAllowedWith(Permission pPermission);

	/**
	 * Fügt 2 Permissions zusammen.
	 * @param pPermission permission  to merge this one with
	 * @return merged permission
	 */
	protected ECEPermission merge(ECEPermission pPermission) {
		// The result keeps this permission's name and path and takes the union of both action
		// sets. The other permission's name is ignored, and neither operand is modified.
		ECEPermission copy = newInstance();
		copy.mActions.addAll(pPermission.mActions);
		return copy;
	}

	/** {@inheritDoc} */
	@Override
	public final boolean equals(Object pOther) {
		if (pOther == null) {
			return false;
		}
		if (pOther == this) {
			return true;
		}
		// Exact class comparison, so different subclasses are never equal even with equal paths
		// and actions.
		if (pOther.getClass() != getClass()) {
			return false;
		}

		ECEPermission other = (ECEPermission) pOther;

		EqualsBuilder builder = new EqualsBuilder().append(this.mActions, other.mActions);

		build(builder, other);

		return builder.isEquals();
	}

	protected abstract void build(EqualsBuilder pBuilder, ECEPermission pOther);

	/** {@inheritDoc} */
	@Override
	public final int hashCode() {
		HashCodeBuilder builder = new HashCodeBuilder(17, 37).append(this.mActions);

		// The subclass fields go into the hash as well as into equals, which keeps the two
		// consistent.
		build(builder);

		return builder.toHashCode();
	}

	protected abstract void build(HashCodeBuilder pBuilder);

	/** {@inheritDoc} */
	@Override
	public String getActions() {
		// mActions is a TreeSet, so the output is sorted. "write,read" is returned as
		// "read,write".
		return Joiner.on(",").join(this.mActions);
	}

	/**
	 * Restores the logger after deserialization.
	 * @return this instance
	 * @throws ObjectStreamException is never thrown
	 */
	private Object readResolve() throws ObjectStreamException {
		// The logger is transient and would be null after deserialization without this.
		this.LOGGER = Logger.getLogger(getClass());
		return this;
	}

	/**
	 * Restores the logger after deserialization, also for subclasses.
	 * @param pIn stream to read from
	 * @throws IOException on read errors
	 * @throws ClassNotFoundException if a class cannot be found
	 */
	private void readObject(ObjectInputStream pIn) throws IOException, ClassNotFoundException {
		pIn.defaultReadObject();
		this.LOGGER = Logger.getLogger(getClass());
	}
}
