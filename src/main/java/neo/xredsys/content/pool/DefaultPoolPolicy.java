package neo.xredsys.content.pool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import neo.xredsys.api.IORelation;
import neo.xredsys.api.Pool;
import neo.xredsys.api.Type;
import neo.xredsys.content.layout.GridElementGroup;
import neo.xredsys.content.layout.GridLayout;

import org.apache.log4j.Category;

/**
 *
 * A default Policy for cropping pools. 
 *
 * It removes unplaced articles, articles beyond the height of their column
 * and articles beyond a set number on the workdesk.
 *
 *
 * */


public class DefaultPoolPolicy implements PoolPolicy {

    /**
     * The number of articles to keep on the workdesk. If set to <0 keep all
     * articles on the workdesk irrespective of the layout. if not set, will
     * be 5
     * */


    private int mArticlesLeftOnWorkDesk = 5;

    /**
     * The number of articles to keep in a column on the web-desk, in addition
     * to the actual column height. I.e. if buffer=2 and a column/group is 8
     * rows tall, then 10 will be retained.
     * */


    private int mColumnBuffer = 0;

    /**
     * How should the workdesk be sorted? Default is "none"
     * */


    private String mSortOrder = "none";

    private static final Category LOGGER =
            Category.getInstance(DefaultPoolPolicy.class);

    public void setArticlesLeftOnWorkdesk(int articlesLeft) {
        mArticlesLeftOnWorkDesk = articlesLeft;
    }

    public int getArticlesLeftOnWorkdesk() {
        return mArticlesLeftOnWorkDesk;
    }

    public void setColumnBuffer(int pBuffer) {
        mColumnBuffer = pBuffer;
    }

    public int getColumnBuffer() {
        return mColumnBuffer;
    }

    public void setWorkdeskSortOrder(String sortOrder) {
        mSortOrder = sortOrder;
    }

    public String getWorkdeskSortOrder() {
        return mSortOrder;
    }

    /**
     * Reads the entry's "priority" attribute, which must be an Integer, and uses it to look up the
     * layout group the entry belongs to.
     */
    private GridElementGroup groupContaining(GridLayout pLayout,
                                             IORelation entry) {
        int pri = ((Integer) entry.getAttribute("priority")).intValue();
        return pLayout.getElementGroup(pri);
    }

    @Override
    public Collection cropPool(int pLimit, Pool pPool, GridLayout pLayout) {
        List remove = new ArrayList();
        IORelation[] entries = pPool.getArticles();
        List workDesk = new ArrayList();
        Map webDesk = new HashMap();
        // A pool without a layout has no element groups to trim.
        GridElementGroup[] elementGroups = new GridElementGroup[0];

        if (pLayout != null) {
            elementGroups = pLayout.getElementGroups();
        }

        for (int i = 0; i < entries.length; i++) {
            // Entries whose "state" equals "desked" go to the workdesk list. All other entries are
            // grouped by their layout group, and kept when the pool has no layout.
            if (((Type) entries[i].getAttribute("state")).equals("desked")) {
                boolean added = false;

                // With sort order "articleId" the workdesk is kept in descending object id order.
                // A new entry goes before the first one with a smaller id, so equal ids keep pool
                // order. Any other sort order keeps plain pool order.
                if ("articleId".equals(mSortOrder)) {
                    for (int j = 0; j < workDesk.size(); j++) {
                        if (entries[i].getLeft().getObjectId() >
                            ((IORelation) workDesk.get(j)).getLeft().
                            getObjectId()) {
                            workDesk.add(j, entries[i]);
                            added = true;
                            break;
                        }
                    }
                }
                if (!added) {
                    workDesk.add(entries[i]);
                }
            }
            else if (pLayout != null) {
                GridElementGroup group = groupContaining(pLayout, entries[i]);
                List column = (List) webDesk.get(group);

                if (column == null) {
                    column = new ArrayList();
                    webDesk.put(group, column);
                }
                column.add(entries[i]);
            }

        }

        // Entries whose group lookup gave null are collected under the null key, which HashMap
        // allows. These unplaced articles are always removed.
        List unplaced = (List) webDesk.get(null);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Will remove "
                         + ((unplaced != null) ? unplaced.size() : 0) +
                         " unplaced articles.");
        }
        if (unplaced != null) {
            remove.addAll(unplaced);
        }

        // The number of entries still to drop after the unplaced ones, e.g. 230 entries, 10
        // unplaced and limit 200 give 20. Zero or less means only unplaced articles are returned.
        int toRemove = entries.length - remove.size() - pLimit;

        // Logic to remove non-necessary articles.
        for (int i = elementGroups.length - 1; (i >= 0) && (toRemove > 0); i--) {
            // Groups are walked from last to first, so later groups are trimmed before earlier
            // ones. The walk stops once toRemove reaches zero.
            int columnSize = elementGroups[i].getElements().length;
            List column = (List) webDesk.get(elementGroups[i]);

            if ((column != null) &&
                (column.size() > (columnSize + mColumnBuffer))) {
                int start = columnSize + mColumnBuffer;

                // Moves start up so no more than toRemove entries are dropped. For example, a
                // column of 15 with 8 rows and buffer 2 gives start 10. If toRemove is 3, start
                // becomes 12 and 3 are dropped.
                if ((toRemove - column.size() + start) < 0) {
                    start = column.size() - toRemove;
                }
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Will remove "
                                 + (column.size() - start) +
                                 " articles from column "
                                 + elementGroups[i].getName());
                }
                // The tail of the column is dropped, so entries later in pool order go first.
                remove.addAll(column.subList(start, column.size()));
                toRemove -= (column.size() - start);
            }
        }
        // Remove articles on the workdesk.

        if ((mArticlesLeftOnWorkDesk >= 0) &&
            (workDesk.size() > mArticlesLeftOnWorkDesk) && (toRemove > 0)) {
            // The workdesk keeps its first mArticlesLeftOnWorkDesk entries and drops the rest.
            // This count is not limited by toRemove, so the result can exceed what reaching pLimit
            // needs.
            remove.addAll(workDesk.subList(mArticlesLeftOnWorkDesk,
                    workDesk.size()));
        }
        return remove;
    }
}
