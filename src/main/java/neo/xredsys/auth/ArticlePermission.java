package neo.xredsys.auth;

import java.security.PermissionCollection;

import neo.xredsys.api.Article;

/**
 * Article permission.
 * @see SectionPermission
 */
public class ArticlePermission extends IOObjectPermission {

	/**
	 * Constructor.
	 * @param pPermission article permission for all actions
	 * @param pPath path of the target object
	 */
	private ArticlePermission(ArticlePermission pPermission, String pPath) {
		super(pPermission, pPath);
	}
	
	/**
	 * Constructor.
	 * @param pPath path, the home section id for articles
	 * @param pAction write, read
	 */
	public ArticlePermission(String pPath, String pAction) {
		super(pPath, pAction);
	}

	/**
	 * Constructor.
	 * @param pArticle article
	 * @param pAction action
	 */
	public ArticlePermission(Article pArticle, String pAction) {
		// The path is the article's home section id, not the article id, so the permission is
		// keyed by section.
		this(String.valueOf(pArticle.getHomeSectionId()), pAction);
	}

	/** {@inheritDoc} */
	@Override
	public ECEPermission newInstance(String pPath) {
		// A null path keeps this permission's own name, so merge() gets a copy of the same section
		// with the same actions.
		return new ArticlePermission(this, (pPath == null ? getName() : pPath));
	}

	/** {@inheritDoc} */
	@Override
	public PermissionCollection newPermissionCollection() {
		// Article permissions are gathered in a section collection because their paths are section
		// ids.
		return new SectionPermissionCollection();
	}
}
