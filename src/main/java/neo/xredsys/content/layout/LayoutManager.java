/*
 * Loads and stores Layout rows through Fossil mappers, inside transactions run either by the
 * injected ContentManager or by the caller. Each operation is a TransactionOperation inner class
 * whose execute method runs the SQL and leaves the outcome in a field. The public methods either
 * hand that operation to ContentManager.doQuery or doTransaction, or call execute directly on a
 * caller's Transaction, and then read the field. Lookups by ID consult the injected layout cache
 * first, lookups by name join on PublicationLayout, and layout type names are turned into integer
 * codes by the TypeDao.
 */
package neo.xredsys.content.layout;

import com.drasatia.nursery.Inject;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import neo.dbaccess.DBUtil;
import neo.dbaccess.Transaction;
import neo.dbaccess.TransactionOperation;
import neo.util.cache.Cache;
import neo.xredsys.Layout;
import neo.xredsys.content.AbstractManager;
import neo.xredsys.content.ContentManager;
import neo.xredsys.dao.TypeDao;
import neo.xredsys.persistent.PersistentFactory;
import neo.xredsys.persistent.PersistentLayout;
import neo.xredsys.services.fossil.Fossil;

/**
 * Handles persistence and retrieval of Layout objects.
 * 
 */
public class LayoutManager extends AbstractManager  {

	@Inject
	private Cache mLayoutCache;
	
	@Inject
	private TypeDao mLayoutTypeDao;
	
	@Inject
	private ContentManager mContentManager;

  /**
   * Passes each injected collaborator to validateNotNull, labelled by its name, and only then
   * starts the base service, so the checks always run first.
   */
  protected void startService() throws Exception {
    validateNotNull(mLayoutTypeDao, "layoutTypeDao");
    validateNotNull(mContentManager, "contentManager");
    validateNotNull(mLayoutCache, "layoutCache");

    super.startService();
  }

  /**
   * Copies only the ID and the file name; the name, symbol and layout type on the destination are
   * left as they were.
   */
  public void copyLayout(Layout source, Layout dest)
  {
    dest.setLayoutID(source.getLayoutID());
    dest.setFileName(source.getFileName());
  }

	/**
	 * Collects every Layout row whose layoutTypeBD column equals the given type; the rows
	 * accumulate in the layouts vector, which the getLayouts overloads return after execute has
	 * run.
	 */
	public class GetLayoutsAction implements TransactionOperation {
		int layoutType;
		Vector layouts = new Vector();

		public GetLayoutsAction(int layoutType) {
			this.layoutType = layoutType;
		}

		public void execute(Transaction t) throws SQLException {

			PersistentLayout lhandle = PersistentFactory.createLayout();
			// The type is given as a BigDecimal, matching how the numeric type column is bound
			// elsewhere in this class.
			Hashtable where = new Hashtable();
			where.put("layoutTypeBD", BigDecimal.valueOf(layoutType));
			Fossil c =
				t.getIntrospector().getFossil(lhandle.getClass());
			Object rows[] = c.select(where,
				true,
				t.getConnection());
			for (int i = 0; i < rows.length; i++) {
				layouts.addElement(rows[i]);
			}

		}
	}

	/**
	 * Runs the query through the content manager's doQuery, while the Transaction overload below
	 * executes it inside the caller's transaction; with no matching rows the vector is empty
	 * rather than null.
	 */
	public Vector getLayouts(int layoutType) throws SQLException {
		GetLayoutsAction gla = new GetLayoutsAction(layoutType);
		mContentManager.doQuery(gla);
		return gla.layouts;
	}

	public Vector getLayouts(Transaction t, int layoutType) throws SQLException {
		GetLayoutsAction gla = new GetLayoutsAction(layoutType);
		gla.execute(t);
		return gla.layouts;
	}

	/**
	 * Fetches a single layout by ID: the ID is set on a fresh persistent handle, which the Fossil
	 * mapper uses as the selection key.
	 */
	public class GetLayoutAction2 implements TransactionOperation {
		private int layoutID;
		public Layout layout;

		public GetLayoutAction2(int pLayoutID) {
			layoutID = pLayoutID;
		}

		public void execute(Transaction t) throws SQLException {
			try {

				PersistentLayout lhandle = PersistentFactory.createLayout();
				lhandle.setLayoutID(layoutID);

				Fossil c =
					t.getIntrospector().getFossil(lhandle.getClass());

				Layout fetched =
					(Layout) c.select(lhandle, t.getConnection());
				layout = fetched;
			} catch (Exception e) {
				// Any non-SQL failure, such as a failed cast of the returned row, is rewrapped as
				// an SQLException with its cause kept, so callers only have to handle
				// SQLException.
				throw e instanceof SQLException ? (SQLException) e : new SQLException(e.getMessage(), e);
			}
		}
	}

	/**
	 * Checks the layout cache first, keyed by layout ID, and stores the fetched result under the
	 * same key after a query; for example, two calls with ID 7 query once and then serve the
	 * cached object.
	 */
	public Layout getLayout(int layoutID) throws SQLException {
		if (mLayoutCache != null) {
			Object o = mLayoutCache.getObject(layoutID);
			if (o != null) {
				return (Layout) o;
			}
		}
		GetLayoutAction2 action = new GetLayoutAction2(layoutID);
		mContentManager.doQuery(action);
		if (mLayoutCache != null) {
			mLayoutCache.addObject(layoutID, action.layout);
		}
		return action.layout;
	}

	/**
	 * Uses the same cache-first lookup as above, but the query runs in the caller's transaction
	 * instead of one run through the content manager.
	 */
	public Layout getLayout(Transaction t, int layoutID) throws SQLException {
		if (mLayoutCache != null) {
			Object o = mLayoutCache.getObject(layoutID);
			if (o != null) {
				return (Layout) o;
			}
		}
		GetLayoutAction2 action = new GetLayoutAction2(layoutID);
		action.execute(t);
		if (mLayoutCache != null) {
			mLayoutCache.addObject(layoutID, action.layout);
		}
		return action.layout;
	}

	/**
	 * Finds a layout by name and type code, optionally limited to one publication; a publication
	 * ID of -1 means no publication filter.
	 */
	public class GetLayoutAction implements TransactionOperation {
		Layout layout = null;
		String layoutName = null;
		int layoutType = -1;
		int mPublicationID = -1;

		public GetLayoutAction(String pLayoutName, int pLayoutType) {
			layoutName = pLayoutName;
			layoutType = pLayoutType;
		}

		public GetLayoutAction(String pLayoutName, int pLayoutType, int pPublicationID) {
			layoutName = pLayoutName;
			layoutType = pLayoutType;
			mPublicationID = pPublicationID;
		}


		public void execute(Transaction t) throws SQLException {
			Fossil c =
				t.getIntrospector().getFossil(PersistentLayout.class);
      // The mapper's select statement is extended with a join on PublicationLayout, so a layout
      // with no PublicationLayout row is not found even when no publication is given.
      StringBuffer sql = new StringBuffer(c.getSelectStatement());
      sql.append(", PublicationLayout where Layout.layoutID=PublicationLayout.layoutID and Layout.name=? and Layout.codeID=?");
      // Placeholders are bound in order: the name first, the type second, and the publication ID
      // third only when this clause was appended, so the two checks against -1 must stay in step.
      if (mPublicationID != -1) sql.append(" and PublicationLayout.referenceID=?");

      PreparedStatement stmt = null;
      try {
        stmt = t.getConnection().prepareStatement(sql.toString());
        stmt.setString(1, layoutName);
        stmt.setBigDecimal(2, BigDecimal.valueOf(layoutType));
        if (mPublicationID != -1) stmt.setBigDecimal(3, BigDecimal.valueOf(mPublicationID));
        ResultSet rs = stmt.executeQuery();
        Object[] o = c.processResultSet(rs);
        // Only the first row is used; if the layout is linked to several publications and no
        // filter is given, the row returned depends on the database's row order.
        if ((o != null) && (o.length >= 1))
          layout = (Layout)o[0];
      } finally {
        // Closing the statement in finally also releases it when binding or the query throws.
        if (stmt != null) stmt.close();
      }
		}
	}

  /**
   * The string type name is resolved to its integer code through the TypeDao before delegating to
   * the integer form.
   */
  public Layout getLayout(String pLayoutName, String pLayoutType, int pPublicationID) throws SQLException
	{
    return getLayout(pLayoutName, getLayoutType(pLayoutType), pPublicationID);
	}

	public Layout getLayout(String pLayoutName, String pLayoutType) throws SQLException {
		return getLayout(pLayoutName, getLayoutType(pLayoutType), -1);
	}
	
	public Layout getLayout(String pLayoutName, int pLayoutType) throws SQLException {
    return getLayout(pLayoutName, pLayoutType, -1);
  }
	
  /**
   * Unlike the lookups by ID, this one is not cached: each call runs a new query and returns null
   * when nothing matches.
   */
  public Layout getLayout(String pLayoutName, int pLayoutType, int pPublicationID) throws SQLException {
    GetLayoutAction action = new GetLayoutAction(pLayoutName, pLayoutType, pPublicationID);
    mContentManager.doQuery(action);
    return action.layout;
  }
	
  public Layout getLayout(Transaction t, String pLayoutName, String pLayoutType, int pPublicationID) throws SQLException {
    return getLayout(t, pLayoutName, getLayoutType(t, pLayoutType), pPublicationID);
  }

	public Layout getLayout(Transaction t, String pLayoutName, String pLayoutType) throws SQLException {
		return getLayout(t, pLayoutName, getLayoutType(t, pLayoutType), -1);
	}
	
  public Layout getLayout(Transaction t, String pLayoutName, int pLayoutType) throws SQLException {
    return getLayout(t, pLayoutName, pLayoutType, -1);
  }	

  
  public Layout getLayout(Transaction t, String pLayoutName, int pLayoutType, int pPublicationID) throws SQLException {
		GetLayoutAction action = new GetLayoutAction(pLayoutName, pLayoutType, pPublicationID);
		action.execute(t);
		return action.layout;
	}
  
	public Map<String, Integer> getLayoutTypes() {
		return mLayoutTypeDao.getTypes();
	}

  public int getLayoutType(String pLayoutType) {
    return mLayoutTypeDao.getType(pLayoutType);
  }

  /**
   * The transaction is not used; the type name is resolved by the TypeDao either way.
   */
  public int getLayoutType(Transaction t, String pLayoutType) {
    return getLayoutType(pLayoutType);
  }

  /**
   * Inserts the layout passed in: layoutTypeBD is always written, while file name, name and symbol
   * join the column list only when they are non-null.
   */
  class InsertLayoutAction implements TransactionOperation {
		Layout l;

		public InsertLayoutAction(Layout l) {
			this.l = l; 
		}

		@Override
    public void execute(Transaction t) throws SQLException {
			PersistentLayout layout = PersistentFactory.createLayout();
			Fossil c =
				t.getIntrospector().getFossil(layout.getClass());
			Vector cols = new Vector(); 
			cols.addElement("layoutTypeBD");
			if (l.getFileName() != null )
				cols.addElement("fileName");
			if (l.getName() != null)
				cols.addElement("name");
			if (l.getSymbol() != null)
				cols.addElement("symbol");
			c.insert(l,asArray(cols), t.getConnection());
			// Reads back the generated identity for the layout table on the same connection right
			// after the insert and stores it on the passed layout, so the caller's object holds
			// its new ID once insertLayout returns.
			l.setLayoutID(DBUtil.getIdentity(t.getConnection(),c.getTableName()));
		}
	}

	/**
	 * Runs through doTransaction rather than doQuery because it writes; the overload below joins
	 * the caller's transaction instead.
	 */
	public void insertLayout(Layout l) throws SQLException {
		InsertLayoutAction ila = new InsertLayoutAction(l);
		mContentManager.doTransaction(ila);
	}

	public void insertLayout(Transaction t,Layout l) throws SQLException {
		InsertLayoutAction ila = new InsertLayoutAction(l);
		ila.execute(t);
	}
}
