package neo.xredsys.auth;

import java.security.Permission;

import neo.xredsys.content.type.ArticleType;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Permissions for managing article types.
 */
public class ContentTypePermission extends ECEPermission {

	/** Id des ContentType oder null. */
	private String mContentType;

	/** Id der Publikation. */
	private String mPublicationId;

	/**
	 * Returns the content type name.
	 * @return name or null
	 */
	String contentType() {
		return this.mContentType;
	}

	/**
	 * Returns the id of the publication.
	 * @return id
	 */
	String publicationId( ) {
		return this.mPublicationId;
	}

	/**
	 * Constructor with path and action.
	 * @param pName name of the object
	 * @param pAction action
	 */
	public ContentTypePermission(String pName, String pAction) {
		super(pName, pAction);
		// Blank or null names are rejected here, before setContentType parses them.
		Validate.isTrue(StringUtils.isNotBlank(pName), "Path should not be empty.");
		setContentType(pName);
	}

	/**
	 * Constructor with path and action.
	 * @param pArticleType context
	 * @param pAction action
	 */
	public ContentTypePermission(ArticleType pArticleType, String pAction) {
		// The context string must follow the name format parsed by setContentType.
		this(pArticleType.getProtectionDomain().getContext().toString(), pAction);
	}

	/**
	 * Constructor with a base object to copy.
	 * @param pPermission permission to copy
	 * @param pName new name
	 */
	public ContentTypePermission(ContentTypePermission pPermission, String pName) {
		super(pPermission, pName);
		Validate.isTrue(StringUtils.isNotBlank(pName), "Path should not be empty.");
		setContentType(pName);
	}

	void setContentType (String pContentType) {
		// The name is split into a prefix before the first colon (ignored), a publication id, and
		// an optional content type. "x:3:story" gives publication "3" and type "story". "x:3" and
		// "3" both give publication "3" with no type. ":..." gives publication "-1".
		int li = pContentType.indexOf(":");
		if (li == 0) {
			this.mPublicationId = String.valueOf(-1);
			this.mContentType = null;
		}
		else {
			li ++;

			int ci = pContentType.indexOf(":", li);
			if (ci < 0) {
				// Parsing and re-stringifying normalises the id, so "03" becomes "3" and equals()
				// matches. A non-numeric id throws NumberFormatException.
				this.mPublicationId = String.valueOf(Integer.parseInt(pContentType.substring(li)));
				this.mContentType = null;
			}
			else {
				this.mPublicationId = String.valueOf(Integer.parseInt(pContentType.substring(li, ci)));
				this.mContentType = pContentType.substring(ci + 1);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public ContentTypePermission newInstance(String pName) {
		return new ContentTypePermission(this, pName == null ? getName() : pName);
	}

	/** {@inheritDoc} */
	@Override
	protected boolean isAllowedWith(Permission pPermission) {
		if (!(pPermission instanceof ContentTypePermission)) {
			return false;
		}

		ContentTypePermission permission = (ContentTypePermission) pPermission;

		if (StringUtils.isNotBlank(getName())) {
			// Classes must match exactly, so subclasses never imply each other on a named
			// permission.
			if (getClass() != permission.getClass()) {
				return false;
			}
			if (this.mPublicationId.equals(permission.mPublicationId) == false) {
				return false;
			}
			// A null content type on the held side matches any content type of the same
			// publication.
			if ((this.mContentType != null) && (this.mContentType.equals(permission.mContentType) == false)) {
				return false;
			}
		}

		// Every requested action must be held. The held set may contain more.
		for (String action : permission.mActions) {
			if (this.mActions.contains(action) == false) {
				return false;
			}
		}

		return true;
	}

	/** {@inheritDoc} */
	@Override
	protected void build(EqualsBuilder pBuilder, ECEPermission pOther) {
		// equals and hashCode both use publication and content type, so instances that parse to
		// the same values are equal.
		pBuilder.append(this.mPublicationId, ((ContentTypePermission) pOther).mPublicationId);
		pBuilder.append(this.mContentType, ((ContentTypePermission) pOther).mContentType);
	}

	/** {@inheritDoc} */
	@Override
	protected void build(HashCodeBuilder pBuilder) {
		pBuilder.append(this.mPublicationId);
		pBuilder.append(this.mContentType);
	}

	/** {@inheritDoc} */
	@Override
	public ContentTypeCollectionPermission newPermissionCollection() {
		return new ContentTypeCollectionPermission();
	}
}
