/*
 * Loads an id and text column pair from an injected table into two lookup maps at startup, then
 * answers every name-to-id and id-to-name query from those maps without touching the database. The
 * table and both column names must be non-blank before startService, which checks them, starts the
 * base service and then populates. Until then both maps are empty, so every lookup throws or
 * returns false.
 */
package neo.xredsys.dao;

import com.drasatia.nursery.Inject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import neo.dbaccess.QueryTransactionOperation;

import org.apache.commons.lang.StringUtils;

public class TypeDaoImpl extends AbstractDao implements TypeDao {
	   @Inject
	   private String mTable;

	   @Inject
	   protected String mIdColumn = "codeID";

	   @Inject
	   protected String mTextColumn = "codeText";
	   /**
	    * Replaced as a whole by populate with an unmodifiable map, never edited in place.
	    */
	   private Map<String, Integer> mTypesByName = Collections.emptyMap();
	   private Map<Integer, String> mTypesById = Collections.emptyMap();

	   public TypeDaoImpl() {
	   }

	   public TypeDaoImpl(String pTable) {
	      this.mTable = pTable;
	   }

	   public void startService() throws Exception {
	      validateIsTrue(StringUtils.isNotBlank(this.mTable), "table");
	      validateIsTrue(StringUtils.isNotBlank(this.mIdColumn), "idColumn");
	      validateIsTrue(StringUtils.isNotBlank(this.mTextColumn), "textColumn");
	      super.startService();
	      this.populate();
	   }

	   protected void populate() throws SQLException {
	      this.getContentManager().doQuery(new QueryTransactionOperation() {
	         protected String createSQL() {
	            // Column order matters: process reads the id as column 1 and the text as column 2.
	            return "SELECT " + TypeDaoImpl.this.mIdColumn + ", " + TypeDaoImpl.this.mTextColumn + " FROM " + TypeDaoImpl.this.mTable;
	         }

	         // The statement has no parameters to bind.
	         protected void populate(PreparedStatement pStatement) throws SQLException {
	         }

	         protected void process(ResultSet pResultSet) throws SQLException {
	            HashMap byName = new HashMap();
	            HashMap byId = new HashMap();

	            while(pResultSet.next()) {
	               // A repeated text or id keeps only the value from the last row read.
	               byName.put(pResultSet.getString(2), pResultSet.getInt(1));
	               byId.put(pResultSet.getInt(1), pResultSet.getString(2));
	            }

	            // Both fields are swapped in only after the whole result set is read, so a failure
	            // partway through leaves the previous maps in place.
	            TypeDaoImpl.this.mTypesByName = Collections.unmodifiableMap(byName);
	            TypeDaoImpl.this.mTypesById = Collections.unmodifiableMap(byId);
	         }
	      });
	      if(this.mLogger.isDebugEnabled()) {
	         this.mLogger.debug("Table " + this.mTable + " contained these types:" + this.mTypesByName);
	      }

	   }

	   protected String getTableName() {
	      return this.mTable;
	   }

	   /**
	    * Throws for an unknown text rather than returning a default id.
	    */
	   public int getType(String pCodeText) throws IllegalArgumentException {
	      Integer val = this.mTypesByName.get(pCodeText);
	      if(val == null) {
	         throw new IllegalArgumentException("No type with text \'" + pCodeText + "\' found");
	      } else {
	         return val.intValue();
	      }
	   }

	   public Map<String, Integer> getTypes() {
	      return this.mTypesByName;
	   }

	   public boolean hasType(int pCodeId) {
	      return this.mTypesById.containsKey(Integer.valueOf(pCodeId));
	   }

	   public boolean hasType(String pCodeText) {
	      return this.mTypesByName.containsKey(pCodeText);
	   }

	   public String getType(int pCodeId) {
	      String val = this.mTypesById.get(Integer.valueOf(pCodeId));
	      if(val == null) {
	         throw new IllegalArgumentException("No type with id \'" + pCodeId + "\' found");
	      } else {
	         return val;
	      }
	   }
}
