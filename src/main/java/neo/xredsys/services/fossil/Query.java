/*
 * Builds a SELECT statement from column properties kept in the inherited property list, one
 * selected column per property. Table names come from the columns in first-seen order.
 * setTableAlias can attach an alias to a table, and that alias is used in both the column list and
 * the FROM clause. The table list and the statement text are cached on first use. Alias changes
 * clear the cached statement, but the table list is never rebuilt, so all columns must be added
 * before the first call.
 */
package neo.xredsys.services.fossil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class Query extends ResultSetProcessor {

    public static final String CLASS_VERSION = "$Id: //depot/vendor/engine/branches/5.7/engine-core/src/main/java/neo/xredsys/services/fossil/Query.java#1 $";

    String[] mTableNames;
    Hashtable mTableAliases = null;
    String mSelectStatement;

    public void addColumnProperties(ColumnProperty[] pColumnProperties) {
        for (int i = 0; i < pColumnProperties.length; i++)
            addColumnProperty(pColumnProperties[i]);
    }

    public synchronized void addColumnProperty(ColumnProperty pColumnProperty) {
        addProperty(pColumnProperty);
    }

    /**
     * Unlike getProperties, this copies into a new typed array. A stored property that is not a
     * ColumnProperty makes arraycopy throw ArrayStoreException.
     */
    public ColumnProperty[] getColumnProperties() {
        if (mProperties == null)
            return new ColumnProperty[0];
        ColumnProperty[] zProperties = new ColumnProperty[mPropertyCount];
        System.arraycopy(mProperties, 0, zProperties, 0, mPropertyCount);
        return zProperties;
    }

    public ColumnProperty getColumnProperty(int pColumnIndex) {
        return (ColumnProperty) getProperty(pColumnIndex);
    }

    public int getColumnPropertyCount() {
        return getPropertyCount();
    }

    /**
     * Example: columns ORDERS.ID, ORDERS.TOTAL and ITEMS.QTY, with ORDERS aliased to o, give
     * "SELECT o.ID,o.TOTAL,ITEMS.QTY FROM ORDERS o,ITEMS". No WHERE or other clauses are added.
     */
    public String getSelectStatement() {
        if (mSelectStatement == null) {
            synchronized (this) {
                if (mSelectStatement == null) {
                    StringBuilder zBuilder = new StringBuilder();
                    zBuilder.append("SELECT ");

                    for (int i = 0, c = getColumnPropertyCount(); i < c; i++) {
                        ColumnProperty zColumnProperty = getColumnProperty(i);
                        if (zColumnProperty == null)
                            continue;
                        // Checking the builder length instead of i stops skipped null columns from
                        // leaving a leading comma.
                        if (zBuilder.length() > "SELECT ".length())
                            zBuilder.append(',');
                        zBuilder.append(getTableAlias(zColumnProperty.getTableName()));
                        zBuilder.append('.');
                        zBuilder.append(zColumnProperty.getColumnName());
                    }

                    zBuilder.append(" FROM ");
                    String[] zTableNames = getTableNames();
                    for (int i = 0; i < zTableNames.length; i++) {
                        if (i > 0)
                            zBuilder.append(',');
                        zBuilder.append(getTableNameWithAlias(zTableNames[i]));
                    }

                    mSelectStatement = zBuilder.toString();
                }
            }
        }
        return mSelectStatement;
    }

    public String getTableName() {
        String[] zTableNames = getTableNames();
        if ((zTableNames == null) || (zTableNames.length < 1))
            return null;
        return zTableNames[0];
    }

    /**
     * Tables are collected in the order their first column appears, with duplicates removed by
     * equals. This order is also the FROM clause order.
     */
    public String[] getTableNames() {
        if (mTableNames == null) {
            synchronized (this) {
                if (mTableNames == null) {
                    int zProperties = getColumnPropertyCount();
                    List zTableNames = new ArrayList(zProperties + 1);
                    for (int i = 0; i < zProperties; i++) {
                        ColumnProperty zProperty = getColumnProperty(i);
                        if (zProperty == null)
                            continue;
                        String zTableName = zProperty.getTableName();
                        if (zTableNames.contains(zTableName))
                            continue;
                        zTableNames.add(zTableName);
                    }
                    mTableNames = (String[]) zTableNames.toArray(new String[zTableNames.size()]);
                }
            }
        }

        return mTableNames;
    }

    public String getTableNameWithAlias(String pTable) {
        String zTableAlias = getTableAlias(pTable);
        // getTableAlias returns the very same instance when no alias is set
        if (pTable == zTableAlias)
            return pTable;
        StringBuilder zBuilder = new StringBuilder(pTable);
        zBuilder.append(' ');
        zBuilder.append(zTableAlias);
        return zBuilder.toString();
    }

    public String getTableAlias(String pTable) {
        if (mTableAliases == null)
            return pTable;
        String zAlias = (String) mTableAliases.get(pTable);
        return (zAlias == null) ? pTable : zAlias;
    }

    /**
     * A null alias removes the table's entry. The cached statement is dropped only when the stored
     * alias actually changes, so setting the same alias twice keeps it. If no map exists yet, a
     * null alias does nothing and no map is created.
     */
    public synchronized void setTableAlias(String pTableName, String pAlias) {
        if (mTableAliases == null) {
            if (pAlias == null)
                return;
            mTableAliases = new Hashtable(4);
        }

        if (pAlias != null) {
            String zAlias = (String) mTableAliases.put(pTableName, pAlias);
            if ( ! pAlias.equals(zAlias))
                mSelectStatement = null;
        }
        else {
            String zAlias = (String) mTableAliases.remove(pTableName);
            if (zAlias != null)
                mSelectStatement = null;
        }
    }

}
