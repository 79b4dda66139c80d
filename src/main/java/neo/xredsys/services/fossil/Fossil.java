/*
 * Maps bean objects to rows of one table and runs JDBC INSERT, SELECT, UPDATE and DELETE
 * statements built from the column properties that Query supplies. Property names registered
 * through addKey form the primary key, and every key-based operation throws an SQLException when
 * none are registered. The insert statement, both key selectors, the property-to-column map and
 * the key column array are each built on first use and then cached in fields, so keys and column
 * properties must be fully set up before the first operation runs. Every operation prepares one
 * statement, binds values through PreparedStatementPutter.setObject with the column's JDBC type,
 * and closes the statement in a finally block. The single-object overloads either unpack an array
 * argument or wrap one bean in a one-element array, then delegate to the batch form.
 */
package neo.xredsys.services.fossil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Extends Query, which provides the table name, the column properties, table aliases, the base
 * select statement and the result-set processing used below.
 */
public class Fossil extends Query
{
  public static final String CLASS_VERSION = "$Id: //depot/product/engine/branches/5.7/engine-core/src/main/java/neo/xredsys/services/fossil/Fossil.java#1 $";

  /**
   * Bean property names of the primary key, in registration order. Only the first mKeyCount slots
   * are valid, and this order fixes the parameter order in both key selectors.
   */
  String[] mKeys;
  int mKeyCount;
  /**
   * Key column properties, parallel to mKeys. Null until getKeyColumnProperties first builds it.
   */
  ColumnProperty[] mKeyColumnProperties;
  /**
   * Cached "col=? AND col=?" key selector with bare column names, for DELETE and UPDATE.
   */
  String mKeySelector;
  /**
   * Cached key selector with each column prefixed by its table alias, for use after the select
   * statement.
   */
  String mSelectKeySelector;
  /**
   * Cached map from property name to ColumnProperty, built once by getPropertyToColumnMap.
   */
  Dictionary mPropertyToColumnMap;
  /**
   * Cached full INSERT statement, built once by getInsertStatement.
   */
  String mInsertStatement;

  /**
   * Appends a key name and doubles the array when it is full. For example, the fifth key grows the
   * array from 4 to 8 slots. Duplicates are not checked, so adding a name twice puts that column
   * twice into every key selector.
   */
  public void addKey(String pKey)
  {
    if (mKeys == null)
      mKeys = new String[4];

    if (mKeyCount >= mKeys.length)
    {
      String[] aKeys = new String[mKeys.length * 2];
      System.arraycopy(mKeys, 0, aKeys, 0, mKeyCount);
      mKeys = aKeys;
    }

    mKeys[mKeyCount++] = pKey;
  }

  /**
   * An array argument is deleted as a batch. Any other value, null included, is wrapped in a
   * one-element array.
   */
  public int delete(Object pBean, Connection pConnection) throws SQLException
  {
    if ((pBean != null) && (pBean.getClass().isArray()))
      return delete((Object[])pBean, pConnection);

    return delete(new Object []{ pBean }, pConnection);
  }

  /**
   * Issues DELETE with no WHERE clause, so every row of the table is removed. Returns the driver's
   * update count.
   */
  public int delete(Connection pConnection)
    throws SQLException
  {
    StringBuilder aSQL = new StringBuilder();
    aSQL.append("DELETE FROM ");
    aSQL.append(getTableName());

    PreparedStatement aStmt = null;

    try
    {
      aStmt = pConnection.prepareStatement(aSQL.toString());
      int aDeletes = 0;
      aDeletes += aStmt.executeUpdate();
      aStmt.clearParameters();

      return aDeletes;
    }
    finally
    {
      if (aStmt != null)
        aStmt.close();

    }
  }

  /**
   * Deletes rows whose columns equal the values in pSelectorMap, which is keyed by property name.
   * Conditions are joined with AND when pAnd is true and with OR otherwise. An empty map with AND
   * returns 0 without touching the database. An empty map with OR produces no WHERE clause, so
   * every row is deleted. For example, {id=7, name=x} with AND yields "DELETE FROM T WHERE idcol=?
   * AND namecol=?".
   */
  public int delete(Dictionary pSelectorMap, boolean pAnd, Connection pConnection) throws SQLException
  {
    StringBuilder aSQL = new StringBuilder();
    aSQL.append("DELETE FROM ");
    aSQL.append(getTableName());
    ColumnProperty[] aColProps = getSelectorProperties(pSelectorMap);

    // Returning early here keeps an empty AND selector from turning into an unconditional delete.
    if ((aColProps.length == 0) && (pAnd))
    {
      return 0;
    }

    aSQL.append(getSelectorWhereClause(aColProps, pAnd));

    PreparedStatement aStmt = null;

    try
    {
      aStmt = pConnection.prepareStatement(aSQL.toString());
      // Values are bound in the order of aColProps, the same array that built the WHERE clause, so
      // placeholders and values line up whatever order the map enumerates in.
      setSelectedStatementValues(aColProps, aStmt, pSelectorMap, 1);

      return aStmt.executeUpdate();
    }
    finally
    {
      if (aStmt != null)
        aStmt.close();
    }
  }

  /**
   * Deletes each bean by its key values, reusing one prepared statement for all beans and summing
   * the update counts.
   */
  public int delete(Object[] pBean, Connection pConnection) throws SQLException
  {
    int aKeyCount = getKeyCount();
    if (aKeyCount == 0)
    {
      throw new SQLException("No primary keys defined for class " + getBeanClass());
    }

    StringBuilder aSQL = new StringBuilder();
    aSQL.append("DELETE FROM ");
    aSQL.append(getTableName());
    aSQL.append(" WHERE ");
    aSQL.append(getKeySelector());

    PreparedStatement aStmt = null;

    try
    {
      aStmt = pConnection.prepareStatement(aSQL.toString());
      int aDeletes = 0;
      for (int aBean=0; aBean<pBean.length; aBean++)
      {
        // Key values are read from the current bean and bound from parameter 1, in key order.
        setKeySelectorValues(aStmt, 1, pBean[aBean]);
        aDeletes += aStmt.executeUpdate();
        // Clearing between beans makes sure no bound value carries over to the next execution.
        aStmt.clearParameters();
      }

      return aDeletes;
    }
    finally
    {
      if (aStmt != null)
        aStmt.close();

    }
  }

  /**
   * Returns null when no column property is mapped to the name.
   */
  public ColumnProperty getColumnFromProperty(String pPropertyName)
  {
    return (ColumnProperty) getPropertyToColumnMap().get(pPropertyName);
  }

  /**
   * Builds "alias.column" from the column's table alias, or returns null for an unknown property.
   */
  public String getColumnNameFromProperty(String pPropertyName)
  {
    ColumnProperty aColProp = getColumnFromProperty(pPropertyName);
    if (aColProp != null)
    {
      return getTableAlias(aColProp.getTableName()) + "." +
             aColProp.getColumnName();
    }

    return null;
  }

  /**
   * A column is included when it is writable or has insert SQL. Insert SQL is written into VALUES
   * in place of a placeholder. For example, writable a, read-only b with insert SQL S, and
   * read-only c without gives "INSERT INTO T (a,b) VALUES (?,S)". insert(Object[]) binds only
   * writable columns that have no insert SQL, so these filters and that binding loop must stay in
   * step.
   */
  String getInsertStatement()
  {
    if (mInsertStatement == null)
    {
      // Double-checked building: the first caller builds the string under the lock on this, and
      // later calls return the cached value.
      synchronized (this)
      {
        if (mInsertStatement == null)
        {
          StringBuilder aSQL = new StringBuilder();
          aSQL.append("INSERT INTO ");
          aSQL.append(getTableName());
          aSQL.append(" (");

          // The column list and the VALUES list use identical filters, so the nth column always
          // pairs with the nth value.
          int aColumnCounter = 0;
          for (int aProp=0; aProp<getColumnPropertyCount(); aProp++)
          {
            ColumnProperty aColProp = getColumnProperty(aProp);
            if ((aColProp != null) &&
                ((!aColProp.isReadOnly()) || (aColProp.getInsertSQL() != null)))
            {
              if (aColumnCounter > 0)
                aSQL.append(',');

              aSQL.append(aColProp.getColumnName());
              aColumnCounter++;
            }
          }

          aSQL.append(") VALUES (");
          aColumnCounter = 0;
          for (int aProp=0; aProp<getColumnPropertyCount(); aProp++)
          {
            ColumnProperty aColProp = getColumnProperty(aProp);
            if ((aColProp != null) &&
                ((!aColProp.isReadOnly()) || (aColProp.getInsertSQL() != null)))
            {
              if (aColumnCounter > 0)
                aSQL.append(',');

              if (aColProp.getInsertSQL() == null)
              {
                aSQL.append('?');
              }
              else
              {
                aSQL.append(aColProp.getInsertSQL());
              }

              aColumnCounter++;
            }
          }

          aSQL.append(')');

          mInsertStatement = aSQL.toString();
        }
      }
    }

    return mInsertStatement;
  }

  public String getKey(int pKeyIndex)
  {
    return mKeys[pKeyIndex];
  }

  /**
   * Looks up each key name in the property map, keeping the key order. An entry is null when a key
   * names no mapped property.
   */
  ColumnProperty[] getKeyColumnProperties()
  {
    if (mKeyColumnProperties == null)
    {
      synchronized (this)
      {
        if (mKeyColumnProperties == null)
        {
          Dictionary aPropToCol = getPropertyToColumnMap();
          int aKeyCount = getKeyCount();
          ColumnProperty[] aKeyCols = new ColumnProperty[aKeyCount];
          for (int aKey=0; aKey<aKeyCount; aKey++)
          {
            aKeyCols[aKey] = (ColumnProperty) aPropToCol.get(getKey(aKey));
          }

          mKeyColumnProperties = aKeyCols;
        }
      }
    }

    return mKeyColumnProperties;
  }

  public int getKeyCount()
  {
    return mKeyCount;
  }

  /**
   * Produces "alias.col1=? AND alias.col2=?" from the key columns. With no keys the string is
   * empty, but callers check getKeyCount first.
   */
  String getSelectKeySelector()
  {
    if (mSelectKeySelector == null)
    {
      synchronized (this)
      {
        if (mSelectKeySelector == null)
        {
          StringBuilder aSQL = new StringBuilder();

          ColumnProperty[] aCols = getKeyColumnProperties();
          for (int aCol=0; aCol<aCols.length; aCol++)
          {
            if (aCol != 0)
              aSQL.append(" AND ");

            ColumnProperty aColProp = aCols[aCol];
            aSQL.append(getTableAlias(aColProp.getTableName()));
            aSQL.append('.');
            aSQL.append(aColProp.getColumnName());
            aSQL.append("=?");
          }

          mSelectKeySelector = aSQL.toString();
        }
      }
    }

    return mSelectKeySelector;
  }

  /**
   * Same shape as the select form but with bare column names, because the DELETE and UPDATE
   * statements name the table without an alias.
   */
  String getKeySelector()
  {
    if (mKeySelector == null)
    {
      synchronized (this)
      {
        if (mKeySelector == null)
        {
          StringBuilder aSQL = new StringBuilder();

          ColumnProperty[] aCols = getKeyColumnProperties();
          for (int aCol=0; aCol<aCols.length; aCol++)
          {
            if (aCol != 0)
              aSQL.append(" AND ");

            ColumnProperty aColProp = aCols[aCol];
            aSQL.append(aColProp.getColumnName());
            aSQL.append('=');
            aSQL.append('?');
          }

          mKeySelector = aSQL.toString();
        }
      }
    }

    return mKeySelector;
  }

  /**
   * Skips null column properties. A later column with the same property name replaces an earlier
   * one in the map.
   */
  public Dictionary getPropertyToColumnMap()
  {
    if (mPropertyToColumnMap == null)
    {
      synchronized (this)
      {
        if (mPropertyToColumnMap == null)
        {
          Hashtable aMap = new Hashtable();
          for (int i=0, l=getColumnPropertyCount(); i<l; i++)
          {
            ColumnProperty aColProp = getColumnProperty(i);
            if (aColProp != null)
              aMap.put(aColProp.getPropertyName(), aColProp);
          }
          mPropertyToColumnMap = aMap;
        }
      }
    }

    return mPropertyToColumnMap;
  }

  /**
   * Returns one entry per map key, in the map's enumeration order. A key naming no mapped property
   * leaves a null entry.
   */
  ColumnProperty[] getSelectorProperties(Dictionary pSelectorMap)
  {

    ColumnProperty[] aColProps = new ColumnProperty[pSelectorMap.size()];
    int i = 0;
    for (Enumeration aEnum=pSelectorMap.keys(); aEnum.hasMoreElements(); )
    {
      String aKey = (String) aEnum.nextElement();
      aColProps[i++] = (ColumnProperty) getPropertyToColumnMap().get(aKey);
    }
    if (i != aColProps.length)
    {
      ColumnProperty[] aTempProps = new ColumnProperty[i];
      System.arraycopy(aColProps, 0, aTempProps, 0, i);
      aColProps = aTempProps;
    }
    return aColProps;
  }

  /**
   * Returns "" for an empty array so callers can append it without checking. Otherwise the result
   * starts with " WHERE " and joins "col=?" terms with AND or OR.
   */
  private String getSelectorWhereClause(ColumnProperty[] pColumnProperties,
                                        boolean pAnd,
                                        boolean pQualified)
  {

    int aColProps = pColumnProperties.length;
    if (aColProps == 0)
      return "";

    StringBuilder aClause = new StringBuilder();
    aClause.append(" WHERE ");
    for (int i=0; i<aColProps; i++)
    {
      if (i != 0)
        aClause.append(pAnd ? " AND " : " OR ");

      // Qualified terms are prefixed with the column's table alias, matching the select
      // statement's form.
      if (pQualified)
        aClause.append(getTableAlias(pColumnProperties[i].getTableName()))
          .append('.');


      aClause.append(pColumnProperties[i].getColumnName());
      aClause.append("=?");
    }
    return aClause.toString();
  }

  /**
   * The alias-qualified variant, used by select.
   */
  String getSelectSelectorWhereClause(ColumnProperty[] pColumnProperties,
                                      boolean pAnd)
  {
    return getSelectorWhereClause(pColumnProperties, pAnd, true);
  }

  /**
   * The bare-column variant, used by DELETE and UPDATE.
   */
  String getSelectorWhereClause(ColumnProperty[] pColumnProperties,
                                boolean pAnd)
  {
    return getSelectorWhereClause(pColumnProperties, pAnd, false);
  }

  /**
   * Inserts all insertable columns. An array argument is treated as a batch.
   */
  public int insert(Object pBean, Connection pConnection) throws SQLException
  {
    if ((pBean != null) && (pBean.getClass().isArray()))
      return insert((Object[])pBean, pConnection);

    return insert(new Object[]{ pBean }, pConnection);
  }

  /**
   * Inserts only the named properties. An array argument is treated as a batch.
   */
  public int insert(Object pBean, String[] pPropertyNames, Connection pConnection) throws SQLException
  {
    if ((pBean != null) && (pBean.getClass().isArray()))
      return insert((Object[])pBean, pPropertyNames, pConnection);

    return insert(new Object[]{ pBean }, pPropertyNames, pConnection);
  }

  /**
   * Inserts one row holding only the properties present in pProperties. An unknown name, or a
   * read-only column without insert SQL, throws before any SQL is prepared. Columns appear in the
   * map's enumeration order, and binding walks the same array, so placeholders stay aligned.
   */
  public int insert(Dictionary pProperties, Connection pConnection) throws SQLException
  {
    StringBuilder aSQL = new StringBuilder();
    aSQL.append("INSERT INTO ");
    aSQL.append(getTableName());
    ColumnProperty[] aCols = new ColumnProperty[pProperties.size()];
    int i = 0;
    for (Enumeration aEnum=pProperties.keys(); aEnum.hasMoreElements(); )
    {
      String aKey = (String) aEnum.nextElement();
      aCols[i] = getColumnFromProperty(aKey);
      if (aCols[i] == null)
      {
        throw new SQLException("Unknown property " + aKey +
                               " for class " + getBeanClass());
      }

      // Validation here means every entry in aCols is non-null and insertable, so the later loops
      // need no null check.
      if ((aCols[i].isReadOnly()) && (aCols[i].getInsertSQL() == null))
      {
        throw new SQLException("Column " + aCols[i].getColumnName() +
                               " for class " + getBeanClass() +
                               " is marked read-only");
      }

      i++;
    }

    aSQL.append(" (");
    int aColumnCounter = 0;
    for (i=0; i<aCols.length; i++)
    {
      ColumnProperty aColProp = aCols[i];
      if ((!aColProp.isReadOnly()) || (aColProp.getInsertSQL() != null))
      {
        if (aColumnCounter > 0)
          aSQL.append(',');
        aColumnCounter++;
        aSQL.append(aColProp.getColumnName());
      }
    }

    aSQL.append(") VALUES (");
    aColumnCounter = 0;
    for (i=0; i<aCols.length; i++)
    {
      ColumnProperty aColProp = aCols[i];
      if ((!aColProp.isReadOnly()) || (aColProp.getInsertSQL() != null))
      {
        if (aColumnCounter > 0)
          aSQL.append(',');
        aColumnCounter++;
        if (aColProp.getInsertSQL() == null)
        {
          aSQL.append('?');
        }
        else
        {
          aSQL.append(aColProp.getInsertSQL());
        }
      }
    }

    aSQL.append(')');

    PreparedStatement aStmt = null;
    try
    {
      aStmt = pConnection.prepareStatement(aSQL.toString());

      int aColPropCounter = 1;
      for (i=0; i<aCols.length; i++)
      {
        ColumnProperty aColProp = aCols[i];
        // Columns with insert SQL take no parameter, so only writable columns without it advance
        // the parameter index.
        if ((!aColProp.isReadOnly()) && (aColProp.getInsertSQL() == null))
        {
          String aKey = aColProp.getPropertyName();
          Object aValue = pProperties.get(aKey);
          PreparedStatementPutter.setObject(aStmt, aColPropCounter++, aValue,
                                            aColProp.isJDBCTypeKnown(),
                                            aColProp.getJDBCType());
        }
      }

      return aStmt.executeUpdate();
    }
    finally
    {
      if (aStmt != null)
        aStmt.close();

    }
  }

  /**
   * Runs the cached insert statement once per bean. Each bean's values are read with
   * readPropertyValue, and numbering restarts at 1 for every bean. Returns the sum of update
   * counts.
   */
  public int insert(Object[] pBean, Connection pConnection) throws SQLException
  {
    PreparedStatement aStmt = null;
    try
    {
      int aInserts = 0;

      aStmt = pConnection.prepareStatement(getInsertStatement());

      for (int aBean=0; aBean<pBean.length; aBean++)
      {
        int aColPropCounter = 1;
        for (int aProp=0, l=getColumnPropertyCount(); aProp<l; aProp++)
        {
          ColumnProperty aColProp = getColumnProperty(aProp);
          // This must select exactly the columns that got a '?' in getInsertStatement, or
          // parameter indexes shift.
          if ((aColProp != null) &&
              (!aColProp.isReadOnly()) && (aColProp.getInsertSQL() == null))
          {
            Object aPropValue = aColProp.readPropertyValue(pBean[aBean]);
            PreparedStatementPutter.setObject(aStmt,
                                              aColPropCounter++,
                                              aPropValue,
                                              aColProp.isJDBCTypeKnown(),
                                              aColProp.getJDBCType());
          }
        }

        aInserts += aStmt.executeUpdate();
        aStmt.clearParameters();
      }

      return aInserts;
    }
    finally
    {
      if (aStmt != null)
        aStmt.close();

    }
  }

  /**
   * Like insert(Dictionary), but values are read from each bean and only the properties in
   * pPropertyNames are written, in array order. A repeated name would list its column twice.
   */
  public int insert(Object[] pBean, String[] pPropertyNames, Connection pConnection) throws SQLException
  {
    StringBuilder aSQL = new StringBuilder();
    aSQL.append("INSERT INTO ");
    aSQL.append(getTableName());
    ColumnProperty[] aCols = new ColumnProperty[pPropertyNames.length];
    for (int i=0; i<pPropertyNames.length; i++)
    {
      String aKey = pPropertyNames[i];
      aCols[i] = getColumnFromProperty(aKey);
      if (aCols[i] == null)
      {
        throw new SQLException("Unknown property " + aKey +
                               " for class " + getBeanClass());
      }

      if ((aCols[i].isReadOnly()) && (aCols[i].getInsertSQL() == null))
      {
        throw new SQLException("Column " + aCols[i].getColumnName() +
                               " for class " + getBeanClass() +
                               " is marked read-only");
      }
    }

    aSQL.append(" (");
    int aColumnCounter = 0;
    for (int i=0; i<aCols.length; i++)
    {
      ColumnProperty aColProp = aCols[i];
      if ((!aColProp.isReadOnly()) || (aColProp.getInsertSQL() != null))
      {
        if (aColumnCounter > 0)
          aSQL.append(',');

        aSQL.append(aColProp.getColumnName());
        aColumnCounter++;
      }
    }

    aSQL.append(") VALUES (");
    aColumnCounter = 0;
    for (int i=0; i<aCols.length; i++)
    {
      ColumnProperty aColProp = aCols[i];
      if ((!aColProp.isReadOnly()) || (aColProp.getInsertSQL() != null))
      {
        if (aColumnCounter > 0)
          aSQL.append(',');

        aColumnCounter++;
        if (aColProp.getInsertSQL() == null)
        {
          aSQL.append('?');
        }
        else
        {
          aSQL.append(aColProp.getInsertSQL());
        }
      }
    }

    aSQL.append(')');

    PreparedStatement aStmt = null;
    try
    {
      int aInserts = 0;

      aStmt = pConnection.prepareStatement(aSQL.toString());

      // One prepared statement serves every bean, and parameters are cleared after each execution.
      for (int aBean=0; aBean<pBean.length; aBean++)
      {
        int aColPropCounter = 1;
        for (int i=0, l=aCols.length; i<l; i++)
        {
          ColumnProperty aColProp = aCols[i];
          if ((!aColProp.isReadOnly()) && (aColProp.getInsertSQL() == null))
          {
            Object aPropValue = aColProp.readPropertyValue(pBean[aBean]);
            PreparedStatementPutter.setObject(aStmt,
                                              aColPropCounter++,
                                              aPropValue,
                                              aColProp.isJDBCTypeKnown(),
                                              aColProp.getJDBCType());
          }
        }

        aInserts += aStmt.executeUpdate();
        aStmt.clearParameters();
      }

      return aInserts;
    }
    finally
    {
      if (aStmt != null)
        aStmt.close();
    }
  }

  /**
   * Loads one bean by its key and returns the filled object, or null when no row matches. An array
   * argument returns the array form's result.
   */
  public Object select(Object pBean, Connection pConnection) throws SQLException
  {
    if ((pBean != null) && (pBean.getClass().isArray()))
      return select((Object[])pBean, pConnection);

    Object[] aParams = { pBean };
    Object[] aResult = select(aParams, pConnection);
    if (aResult.length > 0)
      return aResult[0];

    return null;
  }

  /**
   * Runs the base select statement unfiltered through a plain Statement and converts every row
   * with processResultSet.
   */
  public Object[] select(Connection pConnection) throws SQLException
  {
    String aSelectSQL = getSelectStatement();

    Statement aStmt = null;

    try
    {
      aStmt = pConnection.createStatement();
      ResultSet aResults = aStmt.executeQuery(aSelectSQL.toString());

      return processResultSet(aResults);
    }
    finally
    {
      if (aStmt != null)
        aStmt.close();
    }
  }

  /**
   * Selects rows matching pSelectorMap. An empty map with AND returns an empty array without
   * querying. An empty map with OR adds no WHERE clause, so every row is returned.
   */
  public Object[] select(Dictionary pSelectorMap, boolean pAnd, Connection pConnection) throws SQLException
  {
    StringBuilder aSQL = new StringBuilder(getSelectStatement());
    ColumnProperty[] aColProps = getSelectorProperties(pSelectorMap);
    if ((aColProps.length == 0) && (pAnd))
    {
      return new Object[0];
    }

    aSQL.append(getSelectSelectorWhereClause(aColProps, pAnd));

    PreparedStatement aStmt = null;

    try
    {
      aStmt = pConnection.prepareStatement(aSQL.toString());
      setSelectedStatementValues(aColProps, aStmt, pSelectorMap, 1);
      ResultSet aResults = aStmt.executeQuery();

      return processResultSet(aResults);
    }
    finally
    {
      if (aStmt != null)
        aStmt.close();
    }
  }

  /**
   * Looks up each bean by its key values and replaces it in place. The passed array is returned,
   * holding null where no row matched or processResultSetRow's result where one did. Only the
   * first row of each result is read.
   */
  public Object[] select(Object[] pBean, Connection pConnection)
    throws SQLException
  {
    int aKeyCount = getKeyCount();
    if (aKeyCount == 0)
    {
      throw new SQLException("No primary keys defined for class " + getBeanClass());
    }

    StringBuilder aSQL = new StringBuilder(getSelectStatement());
    aSQL.append(" WHERE ");
    aSQL.append(getSelectKeySelector());

    PreparedStatement aStmt = null;

    try
    {
      aStmt = pConnection.prepareStatement(aSQL.toString());
      for (int aBean=0; aBean<pBean.length; aBean++)
      {
        // Key values start at parameter 1 because the base select statement carries no
        // placeholders of its own here.
        setKeySelectorValues(aStmt, 1, pBean[aBean]);

        ResultSet aResults = aStmt.executeQuery();
        if (!aResults.next())
        {
          pBean[aBean] = null;
        }
        else
        {
          pBean[aBean] = processResultSetRow(aResults, pBean[aBean]);
        }
      }

      return pBean;
    }
    finally
    {
      if (aStmt != null)
        aStmt.close();
    }
  }

  /**
   * Binds the bean's key values from index pNext onward, in key order. Delete and select pass 1,
   * while update passes the index after its SET parameters.
   */
  void setKeySelectorValues(PreparedStatement pStatement, int pNext, Object pBean)
    throws SQLException
  {
    ColumnProperty[] aKeyCols = getKeyColumnProperties();
    for (int k=0; k<aKeyCols.length; k++)
    {
      ColumnProperty aColProp = aKeyCols[k];
      Object aValue = aColProp.readPropertyValue(pBean);
      PreparedStatementPutter.setObject(pStatement, 
                                        pNext++,
                                        aValue,
                                        aColProp.isJDBCTypeKnown(),
                                        aColProp.getJDBCType());
    }
  }

  /**
   * Binds the selector value for each column, looked up by property name, from index pNext onward
   * in array order.
   */
  void setSelectedStatementValues(ColumnProperty[] pColProps,
                                         PreparedStatement pStatement,
                                         Dictionary pSelectorMap,
                                         int pNext)
    throws SQLException
  {
    for (int i=0; i<pColProps.length; i++)
    {
      ColumnProperty aColProp = pColProps[i];
      Object aValue = pSelectorMap.get(aColProp.getPropertyName());
      PreparedStatementPutter.setObject(pStatement, 
                                        pNext++,
                                        aValue,
                                        aColProp.isJDBCTypeKnown(),
                                        aColProp.getJDBCType());
    }
  }

  /**
   * Updates all updatable columns by key. An array argument is treated as a batch.
   */
  public int update(Object pBean, Connection pConnection) throws SQLException
  {
    if ((pBean != null) && (pBean.getClass().isArray()))
      return update((Object[])pBean, pConnection);

    return update(new Object[]{ pBean }, pConnection);
  }

  /**
   * Updates only the named properties by key. An array argument is treated as a batch.
   */
  public int update(Object pBean, String[] pPropertyNames, Connection pConnection) throws SQLException
  {
    if ((pBean != null) && (pBean.getClass().isArray()))
      return update((Object[])pBean, pPropertyNames, pConnection);

    return update(new Object[]{ pBean }, pPropertyNames, pConnection);
  }

  /**
   * SETs the properties in pUpdateableProperties on rows matching pSelectorMap. A read-only column
   * is allowed only when it has update SQL, which is written in place of '?'. SET parameters are
   * bound first and selector values continue the numbering. For example, "SET a=?,b=S WHERE x=?
   * AND y=?" binds a at 1, x at 2 and y at 3.
   */
  public int update(Dictionary pSelectorMap, boolean pAnd,
                    Dictionary pUpdateableProperties, Connection pConnection)
    throws SQLException
  {
    StringBuilder aSQL = new StringBuilder();
    aSQL.append("UPDATE ");
    aSQL.append(getTableName());
    aSQL.append(" SET ");

    ColumnProperty[] aCols = new ColumnProperty[pUpdateableProperties.size()];
    int i = 0;
    for (Enumeration aEnum = pUpdateableProperties.keys();
         aEnum.hasMoreElements(); )
    {
      String aKey = (String) aEnum.nextElement();
      aCols[i] = getColumnFromProperty(aKey);
      if (aCols[i] == null)
      {
        throw new SQLException("Unknown property " + aKey +
                               " for class " + getBeanClass());
      }

      if ((aCols[i].isReadOnly()) && (aCols[i].getUpdateSQL() == null))
      {
        throw new SQLException("Column " + aCols[i].getColumnName() +
                               " for class " + getBeanClass() +
                               " is marked read-only");
      }

      i++;
    }

    int aColumnCounter = 0;
    for (i=0; i<aCols.length; i++)
    {
      ColumnProperty aColProp = aCols[i];
      if ((!aColProp.isReadOnly()) || (aColProp.getUpdateSQL() != null))
      {
        if (aColumnCounter > 0)
          aSQL.append(',');
        aColumnCounter++;
        aSQL.append(aColProp.getColumnName());
        aSQL.append('=');
        if (aColProp.getUpdateSQL() == null)
        {
          aSQL.append('?');
        }
        else
        {
          aSQL.append(aColProp.getUpdateSQL());
        }
      }
    }

    // The empty-selector check comes after the SET columns are validated, so an unknown property
    // still throws even when 0 would be returned.
    ColumnProperty[] aSelectCols = getSelectorProperties(pSelectorMap);
    if ((aSelectCols.length == 0) && (pAnd))
    {
      return 0;
    }

    aSQL.append(getSelectorWhereClause(aSelectCols, pAnd));

    PreparedStatement aStmt = null;

    try
    {
      aStmt = pConnection.prepareStatement(aSQL.toString());

      int aColPropCounter = 1;
      for (i=0; i<aCols.length; i++)
      {
        ColumnProperty aColProp = aCols[i];
        if ((aColProp != null) &&
            (!aColProp.isReadOnly()) && (aColProp.getUpdateSQL() == null))
        {
          String aKey = aColProp.getPropertyName();
          Object aValue = pUpdateableProperties.get(aKey);
          PreparedStatementPutter.setObject(aStmt, aColPropCounter++, aValue,
                                            aColProp.isJDBCTypeKnown(),
                                            aColProp.getJDBCType());
        }
      }

      // Selector binding starts where the SET binding stopped, one past the last SET parameter.
      setSelectedStatementValues(aSelectCols, aStmt, pSelectorMap, aColPropCounter);

      return aStmt.executeUpdate();
    }
    finally
    {
      if (aStmt != null)
        aStmt.close();
    }
  }

  /**
   * SETs every writable column or column with update SQL, then selects the row by key. For
   * example, writable a and b with key id gives "UPDATE T SET a=?,b=? WHERE id=?", with a at 1, b
   * at 2 and id at 3. A writable key column also appears in SET, receiving its own value.
   */
  public int update(Object[] pBean, Connection pConnection) throws SQLException
  {
    int aKeyCount = getKeyCount();
    if (aKeyCount == 0)
    {
      throw new SQLException("No primary keys defined for class " + getBeanClass());
    }

    StringBuilder aSQL = new StringBuilder();
    aSQL.append("UPDATE ");
    aSQL.append(getTableName());
    aSQL.append(" SET ");

    int aColumnCounter = 0;
    for (int aProp=0; aProp<getColumnPropertyCount(); aProp++)
    {
      ColumnProperty aColProp = getColumnProperty(aProp);
      if ((aColProp != null) &&
          ((!aColProp.isReadOnly()) || (aColProp.getUpdateSQL() != null)))
      {
        if (aColumnCounter > 0)
          aSQL.append(',');
        aSQL.append(aColProp.getColumnName());
        aSQL.append("=");
        if (aColProp.getUpdateSQL() == null)
        {
          aSQL.append("?");
        }
        else
        {
          aSQL.append(aColProp.getUpdateSQL());
        }
        aColumnCounter++;
      }
    }

    aSQL.append(" WHERE ");
    aSQL.append(getKeySelector());

    PreparedStatement aStmt = null;
    try
    {
      aStmt = pConnection.prepareStatement(aSQL.toString());

      int aUpdates = 0;
      for (int aBean=0; aBean<pBean.length; aBean++)
      {
        int aColPropCounter = 1;
        for (int aProp=0; aProp<getColumnPropertyCount(); aProp++)
        {
          ColumnProperty aColProp = getColumnProperty(aProp);
          // This filter must match the one that wrote '?' into SET above, so each value lands on
          // its placeholder.
          if ((aColProp != null) &&
              (!aColProp.isReadOnly()) && (aColProp.getUpdateSQL() == null))
          {
            Object aPropValue = aColProp.readPropertyValue(pBean[aBean]);
            PreparedStatementPutter.setObject(aStmt,
                                              aColPropCounter++,
                                              aPropValue,
                                              aColProp.isJDBCTypeKnown(),
                                              aColProp.getJDBCType());
          }
        }

        // Key values follow the SET values, so numbering continues from aColPropCounter.
        setKeySelectorValues(aStmt, aColPropCounter, pBean[aBean]);

        aUpdates += aStmt.executeUpdate();
        aStmt.clearParameters();
      }

      return aUpdates;
    }
    finally
    {
      if (aStmt != null)
        aStmt.close();
    }
  }

  /**
   * Like update(Object[]), but only the properties in pPropertyNames are SET, in array order. An
   * unknown or non-updatable name throws before any SQL is prepared.
   */
  public int update(Object[] pBean, String[] pPropertyNames, Connection pConnection) throws SQLException
  {
    int aKeyCount = getKeyCount();
    if (aKeyCount == 0)
    {
      throw new SQLException("No primary keys defined for class " + getBeanClass());
    }

    StringBuilder aSQL = new StringBuilder();
    aSQL.append("UPDATE ");
    aSQL.append(getTableName());
    aSQL.append(" SET ");

    ColumnProperty[] aCols = new ColumnProperty[pPropertyNames.length];
    for (int i=0; i<pPropertyNames.length; i++)
    {
      String aKey = pPropertyNames[i];
      aCols[i] = getColumnFromProperty(aKey);
      if (aCols[i] == null)
      {
        throw new SQLException("Unknown property " + aKey +
                               " for class " + getBeanClass());
      }

      if ((aCols[i].isReadOnly()) && (aCols[i].getUpdateSQL() == null))
      {
        throw new SQLException("Column " + aCols[i].getColumnName() +
                               " for class " + getBeanClass() +
                               " is marked read-only");
      }
    }

    int aColumnCounter = 0;
    for (int i=0; i<aCols.length; i++)
    {
      ColumnProperty aColProp = aCols[i];
      if ((!aColProp.isReadOnly()) || (aColProp.getUpdateSQL() != null))
      {
        if (aColumnCounter > 0)
          aSQL.append(',');
        aColumnCounter++;
        aSQL.append(aColProp.getColumnName());
        aSQL.append('=');
        if (aColProp.getUpdateSQL() == null)
        {
          aSQL.append('?');
        }
        else
        {
          aSQL.append(aColProp.getUpdateSQL());
        }
      }
    }

    aSQL.append(" WHERE ");
    aSQL.append(getKeySelector());

    PreparedStatement aStmt = null;
    try
    {
      aStmt = pConnection.prepareStatement(aSQL.toString());

      int aUpdates = 0;
      for (int aBean=0; aBean<pBean.length; aBean++)
      {
        int aColPropCounter = 1;
        for (int i=0; i<aCols.length; i++)
        {
          ColumnProperty aColProp = aCols[i];
          if ((aColProp != null) &&
              (!aColProp.isReadOnly()) && (aColProp.getUpdateSQL() == null))
          {
            Object aPropValue = aColProp.readPropertyValue(pBean[aBean]);
            PreparedStatementPutter.setObject(aStmt,
                                              aColPropCounter++,
                                              aPropValue,
                                              aColProp.isJDBCTypeKnown(),
                                              aColProp.getJDBCType());
          }
        }

        // Key parameters continue after the named SET columns, whose count varies with
        // pPropertyNames.
        setKeySelectorValues(aStmt, aColPropCounter, pBean[aBean]);

        aUpdates += aStmt.executeUpdate();
        aStmt.clearParameters();
      }

      return aUpdates;
    }
    finally
    {
      if (aStmt != null)
        aStmt.close();
    }
  }
}
