/*
 * Loads the PoolEntry rows of one pool as content-list handles, highest priority first. Unpinned
 * handles keep the query order in the full list. When pinning is supported, pinned rows are
 * collected apart and then spliced into the full list, with their priority serving as a one-based
 * position. Both lists are empty until process has run.
 */
package neo.xredsys.persistent;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import neo.dbaccess.QueryTransactionOperation;
import neo.dbaccess.ReentrantTransactionOperation;
import neo.xredsys.api.EditableContentList;

public class GetHandlesAction extends QueryTransactionOperation implements ReentrantTransactionOperation
{
    private final BigDecimal mPoolId;
    private final boolean mSupportsPinning;
    private final List<EditableContentList.Handle> mPinned = new ArrayList<EditableContentList.Handle>();
    private final List<EditableContentList.Handle> mAll = new ArrayList<EditableContentList.Handle>();

    public GetHandlesAction(final BigDecimal pPoolId, final boolean pSupportsPinning)
    {
        mPoolId = Objects.requireNonNull(pPoolId, "Pool id is null");
        mSupportsPinning = pSupportsPinning;
    }

    public List<EditableContentList.Handle> getAllHandles()
    {
        return Collections.unmodifiableList(mAll);
    }

    public List<EditableContentList.Handle> getPinnedHandles()
    {
        return Collections.unmodifiableList(mPinned);
    }

    @Override
    protected String createSQL()
    {
        // The pinned column is selected only when pinning is supported, so column 4 exists and is
        // read only in that case.
        return "SELECT articleID,poolEntryID,priority" +
            (mSupportsPinning ? ",pinned" : "") + " FROM PoolEntry where poolID=? ORDER BY priority DESC";
    }

    @Override
    protected void process(final ResultSet pResultSet) throws SQLException
    {
        while (pResultSet.next())
        {
            final EditableContentList.Handle handle = new EditableContentList.Handle(pResultSet.getLong(1),
                                                                                     pResultSet.getLong(2),
                                                                                     (mSupportsPinning && pResultSet.getBoolean(4)),
                                                                                     pResultSet.getLong(3));

            if (mSupportsPinning && pResultSet.getBoolean(4))
            {
                // Prepending reverses the descending query order, so pinned handles end up in
                // ascending priority and earlier insertions stay in place for later ones.
                mPinned.add(0, handle);
            }
            else
            {
                mAll.add(handle);
            }
        }

        for (final EditableContentList.Handle handle : mPinned)
        {

            // Example: unpinned A, B, C plus pinned P (priority 2) and Q (priority 5). P goes to
            // index 1, giving A, P, B, C; the size 4 is below 5, so Q is appended as the fifth
            // entry.
            if (mAll.size() >= handle.getPriority())
            {
                mAll.add((int)handle.getPriority() - 1, handle);
            }
            else
            {
                mAll.add(handle);
            }

        }
    }
    @Override
    protected void populate(final PreparedStatement pStatement) throws SQLException
    {
        pStatement.setBigDecimal(1, mPoolId);
    }
}
