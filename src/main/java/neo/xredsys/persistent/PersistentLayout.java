/*
 * Answers usage queries about a layout against the database, and describes how a layout maps onto
 * the Layout table. Each public query method creates a fresh inner TransactionOperation, passes it
 * to the shared content manager's doTransaction, then reads the field that execute set. Each
 * execute asks the transaction's introspector for the Fossil mappings of the classes it joins and
 * resolves property names to column names. It then concatenates a SELECT with this layout's ID
 * written inline and, when a query was built, runs it on a plain Statement that a finally block
 * closes. createFossil supplies the mapping the introspector uses for this class.
 */
package neo.xredsys.persistent;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import neo.dbaccess.Transaction;
import neo.dbaccess.TransactionOperation;
import neo.nursery.GlobalBus;
import neo.xredsys.Layout;
import neo.xredsys.Pool;
import neo.xredsys.Section;
import neo.xredsys.content.ContentManager;
import neo.xredsys.content.SectionManager;
import neo.xredsys.content.layout.LayoutManager;
import neo.xredsys.content.pool.PoolManager;
import neo.xredsys.services.fossil.ColumnProperty;
import neo.xredsys.services.fossil.Fossil;
import neo.xredsys.services.fossil.FossilFactory;

public class PersistentLayout extends Layout implements FossilFactory {
	/**
	 * The content manager
	 */
	static ContentManager contentManager = ContentManager.getContentManager();

	/**
	 * The pool manager
	 */
	protected PoolManager poolManager = PoolManager.getPoolManager();

	/**
	 * Get the persistent factory
	 */
	static PersistentFactory sPersistentFactory = (PersistentFactory) GlobalBus
			.lookupSafe("/neo/io/content/PersistentFactory");

	/**
	 * Finds the sections this layout is assigned to by joining the section table with
	 * SectionLayout on section ID, filtered by the enclosing layout's ID.
	 */
	public class GetSectionsUsedInAction implements TransactionOperation {
		/**
		 * Left for getSectionsUsedIn to read once the transaction has run; an empty result gives a
		 * zero-length array.
		 */
		Section[] sectionsUsedIn;

		public void execute(Transaction t) throws SQLException {
			Fossil pslc = t.getIntrospector().getFossil(
					PersistentSectionLayout.class);
			Fossil psc = t.getIntrospector().getFossil(PersistentSection.class);

			String layoutIDColumn = pslc
					.getColumnNameFromProperty("layoutIDBD");
			String sectionIDColumn = pslc
					.getColumnNameFromProperty("sectionIDBD");
			String sectionSectionIDColumn = psc
					.getColumnNameFromProperty("sectionIDBD");
			
			// The section Fossil's select is followed by a comma and another table, so that select
			// has to end in its FROM list. For layout ID 12 the tail reads "... WHERE
			// <SectionLayout section column> = <section's section column> AND <layout column> =
			// 12".
			String sql = psc.getSelectStatement() + 
					",SectionLayout " +
					" WHERE " +
					sectionIDColumn + " = " + sectionSectionIDColumn + " AND " +
					layoutIDColumn + " = " + getLayoutID();
			contentManager.logDebug(sql);
			Statement stmt = null;
			try {
				stmt = t.getConnection().createStatement();
				ResultSet rs = stmt.executeQuery(sql);
				// processResultSet yields untyped objects, so each one is cast into a Section
				// array.
				Object[] res = psc.processResultSet(rs);
				sectionsUsedIn = new Section[res.length];
				for (int i = 0; i < res.length; i++) {
					sectionsUsedIn[i] = (Section) res[i];
				}
			} finally {
				if (stmt != null)
					stmt.close();
			}
		}
	}

	/**
	 * A new operation per call keeps results from concurrent calls apart.
	 */
	public Section[] getSectionsUsedIn() throws SQLException {
		GetSectionsUsedInAction gsuia = new GetSectionsUsedInAction();
		contentManager.doTransaction(gsuia);
		return gsuia.sectionsUsedIn;
	}

	/**
	 * Finds pools holding articles whose meta content uses this layout, by chaining
	 * ArticleMetaContent to PoolEntry on article ID and PoolEntry to Pool on pool ID, leaving out
	 * preview pools.
	 */
	public class GetPoolsUsedInAction implements TransactionOperation {
		Pool[] poolsUsedIn;

		public void execute(Transaction t) throws SQLException {
			Fossil pamcc = t.getIntrospector().getFossil(sPersistentFactory.createArticleMetaContent().getClass());
			Fossil ppc = t.getIntrospector().getFossil(sPersistentFactory.createPool().getClass());
			Fossil ppec = t.getIntrospector().getFossil(PersistentPoolEntry.class);

			String layoutIDColumn = pamcc.getColumnNameFromProperty("layoutIDBD");
			String articleIDColumn = pamcc.getColumnNameFromProperty("articleIDBD");
			String poolEntryArticleIDColumn = ppec.getColumnNameFromProperty("articleIDBD");
			String poolEntryPoolIDColumn = ppec.getColumnNameFromProperty("poolIDBD");
			String poolPoolIDColumn = ppc.getColumnNameFromProperty("poolIDBD");
			String poolPoolTypeColumn = ppc.getColumnNameFromProperty("poolTypeBD");

			// The pool type code is resolved by name on each execution; if it were 5, the filter
			// would read "<pool type column> != 5".
			int previewPoolType = poolManager.getPoolType("frontpagePreview");

			// No DISTINCT is applied, so the query yields one row per matching pool entry rather
			// than one row per pool.
			String sql = ppc.getSelectStatement() + 
			    ",PoolEntry,ArticleMetaContent " +
					" WHERE " +
					articleIDColumn + " = " + poolEntryArticleIDColumn + " AND " +
					poolEntryPoolIDColumn + " = " + poolPoolIDColumn + " AND " +
					poolPoolTypeColumn + " != " + Integer.toString(previewPoolType) + " AND " +
					layoutIDColumn + " = " + getLayoutID();

			contentManager.logDebug(sql);

			Statement stmt = null;
			try {
				stmt = t.getConnection().createStatement();
				ResultSet rs = stmt.executeQuery(sql);
				Object[] res = ppc.processResultSet(rs);
				poolsUsedIn = new Pool[res.length];
				for (int i = 0; i < res.length; i++) {
					poolsUsedIn[i] = (Pool) res[i];
				}
			} finally {
				if (stmt != null)
					stmt.close();
			}
		}
	}

	/**
	 * Returns whatever array the operation stored during the transaction.
	 */
	public Pool[] getPoolsUsedIn() throws SQLException {
		GetPoolsUsedInAction gpuia = new GetPoolsUsedInAction();
		contentManager.doTransaction(gpuia);
		return gpuia.poolsUsedIn;
	}

	/**
	 * Decides whether anything still refers to this layout, with a different query for each layout
	 * type. A layout type outside the handled ones builds no query and leaves result false.
	 */
	public class IsUsedAction implements TransactionOperation {
		boolean result;

		public void execute(Transaction t) throws SQLException {
			Fossil psc = t.getIntrospector().getFossil(PersistentSection.class);
			Fossil pspc = t.getIntrospector().getFossil(
					PersistentSectionPool.class);
			Fossil pslc = t.getIntrospector().getFossil(
					PersistentSectionLayout.class);
			Fossil pamcc = t.getIntrospector().getFossil(sPersistentFactory.createArticleMetaContent().getClass());
			Fossil ppc = t.getIntrospector().getFossil(sPersistentFactory.createPool().getClass());
			Fossil ppec = t.getIntrospector().getFossil(PersistentPoolEntry.class);

			String layoutIDColumn = pamcc.getColumnNameFromProperty("layoutIDBD");
			String articleIDColumn = pamcc.getColumnNameFromProperty("articleIDBD");
			String poolEntryArticleIDColumn = ppec.getColumnNameFromProperty("articleIDBD");
			String poolEntryLayoutIDColumn = ppec.getColumnNameFromProperty("layoutIDBD");
			String poolEntryPoolIDColumn = ppec.getColumnNameFromProperty("poolIDBD");
			String poolPoolIDColumn = ppc.getColumnNameFromProperty("poolIDBD");
			String poolPoolTypeColumn = ppc.getColumnNameFromProperty("poolTypeBD");
			String sectionSectionIDColumn = psc.getColumnNameFromProperty("sectionIDBD");
			String sectionSectionTypeColumn = psc.getColumnNameFromProperty("sectionTypeBD");
			String sectionUniqueNameColumn = psc.getColumnNameFromProperty("uniqueName");
			String sectionLayoutLayoutIDColumn = pslc.getColumnNameFromProperty("layoutIDBD");
			String sectionLayoutSectionIDColumn = pslc.getColumnNameFromProperty("sectionIDBD");
			String sectionPoolSectionIDColumn = pspc.getColumnNameFromProperty("sectionIDBD");
			String sectionPoolPoolIDColumn = pspc.getColumnNameFromProperty("poolIDBD");

			int previewPoolType = poolManager.getPoolType("frontpagePreview");
			int hiddenSectionType = SectionManager.getSectionManager().getSectionType("hidden");
			
			// Alias the section table used in the joins below
			String sectionTableAliased = psc.getTableNameWithAlias( psc.getTableName() );

			String sql = null;
			// special handling for frontpage_content layout
			LayoutManager lm = LayoutManager.getLayoutManager();
			
			// frontpage_content checks article meta content with this layout in non-preview pools
			// whose sections are visible. section and article layouts check SectionLayout rows for
			// sections that are neither hidden nor the topic root. frontpage_element checks pool
			// entries carrying this layout in non-preview pools. The topic-root test keeps
			// sections whose unique name is null, because in SQL a comparison with NULL is never
			// true and "!=" alone would drop them.
			if (lm.getLayoutType("frontpage_content") == getLayoutType()) {
				sql = pamcc.getSelectStatement() + 
				    ",PoolEntry,Pool,SectionPool," + sectionTableAliased +
						" WHERE " +
						articleIDColumn + " = " + poolEntryArticleIDColumn + " AND " +
						poolEntryPoolIDColumn + " = " + poolPoolIDColumn + " AND " +
						poolPoolTypeColumn + " != " + Integer.toString(previewPoolType) + " AND " +
						poolEntryPoolIDColumn + " = " + sectionPoolPoolIDColumn + " AND " +
						sectionPoolSectionIDColumn + " = " + sectionSectionIDColumn + " AND " +
						sectionSectionTypeColumn + " not in (" + hiddenSectionType + ") AND " +
						"(" + sectionUniqueNameColumn + " is null OR " + sectionUniqueNameColumn + " != '" +
						"ece_topicRoot" + "') AND " +
						layoutIDColumn + " = " + getLayoutID();
			} else if (	// handle section and article layouts
						(lm.getLayoutType("section") == getLayoutType())
						||
						(lm.getLayoutType("article") == getLayoutType())
					  ) {
				// exclude root topic section mock object
				sql = pslc.getSelectStatement() + 
				    "," + sectionTableAliased +
						" WHERE " +
						sectionLayoutSectionIDColumn + " = " + sectionSectionIDColumn + " AND " +
						sectionSectionTypeColumn + " != " + Integer.toString(hiddenSectionType) + " AND " +
						"(" + sectionUniqueNameColumn + " is null OR " + sectionUniqueNameColumn + " != '" +
						"ece_topicRoot" + "') " +
						" AND " +
						sectionLayoutLayoutIDColumn + " = " + getLayoutID();
			} else if (	lm.getLayoutType("frontpage_element") == getLayoutType() ) {
				// frontpage elements are looked up through their pool entries
				sql = ppec.getSelectStatement() + 
						",Pool" +
						" WHERE " +
						poolEntryPoolIDColumn + " = " + poolPoolIDColumn + " AND " +
						poolPoolTypeColumn + " != " + Integer.toString(previewPoolType) + " AND " +
						poolEntryLayoutIDColumn + " = " + getLayoutID();
			}

			// result keeps its default false here, so isUsed reports an unhandled layout type as
			// unused.
			if (sql == null)
				return;

			if (contentManager.isLoggingDebug())
				contentManager.logDebug("Layout.isUSed: " + sql);
			
			Statement stmt = null;
			try {
				stmt = t.getConnection().createStatement();
				ResultSet rs = stmt.executeQuery(sql);
				// One row is enough to prove use, so only the first row is examined.
				if (rs.next()) {
					result = true;
				} else {
					result = false;
				}
			} finally {
				if (stmt != null)
					stmt.close();
			}
		}
	}

	/**
	 * Fails with SQLException if the query does, rather than guessing an answer.
	 */
	public boolean isUsed() throws SQLException {
		IsUsedAction iua = new IsUsedAction();
		contentManager.doTransaction(iua);
		return iua.result;
	}

	/**
	 * Mirrors the pool query's filter with "=" instead of "!=", so it only counts articles with
	 * this layout that sit in frontpagePreview pools.
	 */
	public class IsUsedInPreviewAction implements TransactionOperation {
		boolean result;

		public void execute(Transaction t) throws SQLException {
			Fossil pamcc = t.getIntrospector().getFossil(sPersistentFactory.createArticleMetaContent().getClass());
			Fossil ppc = t.getIntrospector().getFossil(sPersistentFactory.createPool().getClass());
			Fossil ppec = t.getIntrospector().getFossil(PersistentPoolEntry.class);

			String layoutIDColumn = pamcc.getColumnNameFromProperty("layoutIDBD");
			String articleIDColumn = pamcc.getColumnNameFromProperty("articleIDBD");
			String poolEntryArticleIDColumn = ppec.getColumnNameFromProperty("articleIDBD");
			String poolEntryPoolIDColumn = ppec.getColumnNameFromProperty("poolIDBD");
			String poolPoolIDColumn = ppc.getColumnNameFromProperty("poolIDBD");
			String poolPoolTypeColumn = ppc.getColumnNameFromProperty("poolTypeBD");

			int previewPoolType = poolManager.getPoolType("frontpagePreview");

			String sql = pamcc.getSelectStatement() + 
			    ",PoolEntry,Pool" +
					" WHERE " +
					articleIDColumn + " = " + poolEntryArticleIDColumn + " AND " +
					poolEntryPoolIDColumn + " = " + poolPoolIDColumn + " AND " +
					poolPoolTypeColumn + " = " + Integer.toString(previewPoolType) + " AND " +
					layoutIDColumn + " = " + getLayoutID();

			contentManager.logDebug(sql);

			Statement stmt = null;
			try {
				stmt = t.getConnection().createStatement();
				ResultSet rs = stmt.executeQuery(sql);
				// Every matching row is turned into an object before the count is checked, so a
				// large preview set costs more than the single-row check in IsUsedAction.
				Object[] pamc = pamcc.processResultSet(rs);
				if (pamc.length > 0) {
					result = true;
				} else {
					result = false;
				}
			} finally {
				if (stmt != null)
					stmt.close();
			}
		}
	}

	/**
	 * Kept separate from isUsed, which leaves preview pools out of every branch that tests pool
	 * type.
	 */
	public boolean isUsedInPreview() throws SQLException {
		IsUsedInPreviewAction iua = new IsUsedInPreviewAction();
		contentManager.doTransaction(iua);
		return iua.result;
	}

	/**
	 * Maps five properties to Layout columns, with the layout type stored in codeID, and keys rows
	 * on layoutIDBD. These property names are what getColumnNameFromProperty resolves when another
	 * class's queries join this table.
	 */
	public Fossil createFossil() {
		Fossil c = new Fossil();
		c.addColumnProperty(new ColumnProperty(getClass(), "layoutIDBD",
				"Layout", "layoutID"));
		c.addColumnProperty(new ColumnProperty(getClass(), "layoutTypeBD",
				"Layout", "codeID"));
		c
				.addColumnProperty(new ColumnProperty(getClass(), "name",
						"Layout", "name"));
		c.addColumnProperty(new ColumnProperty(getClass(), "fileName",
				"Layout", "fileName"));
		c.addColumnProperty(new ColumnProperty(getClass(), "symbol", "Layout",
				"symbol"));
		c.addKey("layoutIDBD");
		return c;
	}
}
