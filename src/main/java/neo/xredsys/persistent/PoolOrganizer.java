package neo.xredsys.persistent;

import gnu.trove.TObjectIntHashMap;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import neo.xredsys.PoolEntry;
import neo.xredsys.content.layout.GridElementGroup;
import neo.xredsys.content.layout.GridLayout;
import neo.xredsys.content.pool.PoolManager;

import org.apache.log4j.Logger;

/**
 * Places pool entries into the layout's element groups by priority, renumbers each group, and
 * sends overflow to flow groups or the outbox, while recording changed existing entries and their
 * old priorities.
 */
public class PoolOrganizer {

	protected final Logger logger = Logger.getLogger(getClass());	
	
	Map groups;
	List outbox;
	GridLayout gL;
	GroupPriComparator groupPriComparator;
	TObjectIntHashMap modifiedEntries;
	Collection newPoolEntries;
	PoolManager manager;
	int poolId;

	/**
	 * This constructor organizes the pool and sets all pool entries priorities
	 * using the provided gridLayout. It stores all pool entries that have been
	 * modified (new, changed priority, put in outbox etc.). It also saves the
	 * priority they had before the PoolOrganizer object was created.
	 * 
	 * Note, the same pool organizer object should be not be used to
	 * reorganize a pool more then once.
	 */
	public PoolOrganizer(int poolId, PoolEntry[] entries, PoolEntry[] entriesToAdd, GridLayout gridLayout,
			PoolManager manager) {
		this.gL = gridLayout;
		this.poolId = poolId;
		newPoolEntries = new ArrayList();
		modifiedEntries = new TObjectIntHashMap();
		groups = new HashMap();
		outbox = new ArrayList();
		groupPriComparator = new GroupPriComparator();
		this.manager = manager;

		if (logger.isInfoEnabled()) {
			logger.info("Organizing pool with id " + poolId + " using layout '" + gridLayout.getName());
		}	
				
		// Existing entries are placed first; new entries are then inserted among them.
		organizePool(entries);
		
		for (int i = 0; i < entriesToAdd.length; i++) {
			add(entriesToAdd[i]);
		}
		
		if (logger.isInfoEnabled()) {
			logger.info("Finished organizing pool with id " + poolId + " using layout '" + gridLayout.getName());
		}
		if (logger.isInfoEnabled()) {
			logger.info("Pool " + poolId + " has " + modifiedEntries.size() + " modified entries");			
			logger.info("Pool " + poolId + " has " + newPoolEntries.size() + " new entries");
			logger.info("Pool " + poolId + " has " + outbox.size() + " entries in outbox");								
		}
		
		// The stack trace is built only with debug on and more than 20 outbox entries, to show
		// which caller caused it.
		if (logger.isDebugEnabled() && outbox.size() > 20) {
			StringWriter writer = new StringWriter();
			PrintWriter printWriter = new PrintWriter(writer);
			new Exception().printStackTrace(printWriter);		
			logger.debug("Pool " + poolId + " contained more than 20 items in outbox. Method invoked from" + writer.toString());
		}
	}

	private void organizePool(PoolEntry[] entries) {
		// Ascending priority order lets each entry take its own slot; the caller's array is
		// reordered in place, and equal priorities keep their order.
		Arrays.sort(entries, new PriComparator());
		for (int i = 0; i<entries.length; i++) {
			addInit( entries[i]);
		}
	}
	
	private Group getGroup(String name) {
		
		Group group = (Group) groups.get(name);
		
		if (group == null) {
			// Groups are created lazily from the layout's element group of that name.
			group = new Group(gL.getElementGroup(name));
			groups.put(name, group);
		}
		return group;
	}

	private Group getGroup(GridElementGroup elementGroup) {
			return getGroup(elementGroup.getName());
	}
	
	/**
	 * @return the sorted groups
	 */
	protected Group[] getGroups() {
		Group[] tmp = new Group[groups.size()];
		tmp = (Group[]) groups.values().toArray(tmp);
		// Groups are returned ordered by their minimum priority.
		Arrays.sort(tmp, groupPriComparator);
		return tmp;
	}
	
	/**
	 * @return the outbox
	 */
	public List getOutbox() {
		return outbox;
	}

	/**
	 * Internal initiation of pool
	 * @param entry
	 */
	private void addInit(PoolEntry entry) {	
	
		// Don't add articles in the desked state to the pool
		if (entry.getArticlePoolState() == manager.getArticlePoolStateType("desked")) {
			if (logger.isDebugEnabled()) {				
				logger.debug("Article " + entry.getArticleID() + " " + "is not published in pool " + poolId + ". " + "Article will be ignored");
			}
			return;	
		}		
		
		// An entry whose priority falls in no element group goes to the outbox.
		GridElementGroup elementGroup = gL.getElementGroup(entry.getPriority());
		if (elementGroup != null) {
			Group group = getGroup(elementGroup);
			group.add(entry);
			if (logger.isDebugEnabled()) {								
				logger.debug("Adding article " + entry.getArticleID() + " with prioriy " + entry.getPriority() + " to group " + elementGroup.getName() +  " in pool " + poolId);
			}			
		}
		else {
			if (logger.isDebugEnabled()) {								
				logger.debug("Adding article " + entry.getArticleID() + " with prioriy " + entry.getPriority() + " to outbox in pool " + poolId);
			}			
			addToOutbox(entry);
		}
	}
	
	/**
	 * Adds a new pool entry to this organization, to be used before pool is saved.
	 * @param entry new pool entry
	 */
	void add(PoolEntry entry) {
		// Recorded as new before placing, so setPriority never stores an old priority for it.
		newPoolEntries.add(entry);
		addInit(entry);		
	}
	
	void addToOutbox(PoolEntry entry) {
		// Entries in the outbox carry priority 0.
		setPriority(entry, 0);
		outbox.add(entry);
	}
	
	/**
	 * @return the modified entries
	 */
	public PoolEntry[] getModifiedEntries() {
		Object[] tmp = modifiedEntries.keys();
		PoolEntry[] ret = new PoolEntry[tmp.length];
		for (int i = 0; i<tmp.length; i++) {
			ret[i] = (PoolEntry)tmp[i];
		}
		return ret;			
	}

	/**
	 * @return the old priorities of the modified entries
	 */
	public int[] getOldPris() {
		return modifiedEntries.getValues();
	}
	
	/**
	 * Sets a new priority, remembering the original priority of existing entries.
	 */
	private void setPriority(PoolEntry entry, int pri) {
		if (entry.getPriority() != pri) {
			// Only the first original priority is stored; later changes and new entries are not
			// recorded.
			if (!(newPoolEntries.contains(entry) || modifiedEntries.containsKey(entry))) {
				modifiedEntries.put(entry, entry.getPriority());
			}
			entry.setPriority( pri);
		}
	}
	
	class PriComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			PoolEntry first = (PoolEntry) o1;
			PoolEntry second = (PoolEntry) o2;
			if (first.getPriority() > second.getPriority()) {
				return 1;
			} else if (first.getPriority() < second.getPriority()) {
				return -1;
			} else {
				return 0;
			}
		}
	}	
	class GroupPriComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			Group first = (Group) o1;
			Group second = (Group) o2;
			if (first.getMinPri() > second.getMinPri()) {
				return 1;
			} else if (first.getMinPri() < second.getMinPri()) {
				return -1;
			} else {
				return 0;
			}
		}
	}

	class Group {
		private GridElementGroup gridElementGroup;
		private List group = new ArrayList();
		
		public Group(GridElementGroup gridElementGroup) {
			this.gridElementGroup = gridElementGroup;
		}
		
		public PoolEntry getEntry(int pri) {
			// Index is priority minus the group's minimum; with minimum 5, priority 7 is at index
			// 2.
			return (PoolEntry) group.get(pri - getMinPri());
		}
		
		public void add(PoolEntry entry) {
			// A priority below the minimum or past the end appends the entry. With minimum 10 and
			// size 3, priority 20 gives 10, which becomes 3.
			int newPri = entry.getPriority() - getMinPri();
			
			if (newPri < 0 || newPri > group.size()) {
				newPri =  group.size();
			}
			
			group.add(newPri, entry);
			// Overflowing entries go to the flow group or to the outbox
			if (group.size() > getMaxSize()) {
				if (gridElementGroup.isFlowing() && !"outbox".equals(gridElementGroup.getFlow() )) {
					// The last entry is removed and enters the flow group at that group's minimum
					// priority.
					getGroup(gridElementGroup.getFlow()).flow((PoolEntry) group.remove(group.size() - 1));
				}
				else {
					addToOutbox((PoolEntry) group.remove(group.size() - 1));
				}
			}
			// Entries from the inserted position on, the inserted entry included, are renumbered
			// to minimum plus index.
			updatePriorities(newPri);
		}
		
		private void flow(PoolEntry entry) {
			setPriority(entry, gridElementGroup.getMinPrio());
			// Entering at the minimum priority puts the entry first, which can push this group's
			// last entry further along the flow chain.
			add(entry);			
		}
		
		private void updatePriorities(int fromIndex) {
			for (int i = fromIndex; i < group.size(); i++) {
				setPriority(((PoolEntry)group.get(i)), getMinPri() + i );
			}
		}
		
		public int getSize() {
			return group.size();
		}
		
		public int getMaxSize() {
			// The range is inclusive: minimum 1 and maximum 5 give 5 slots.
			return gridElementGroup.getMaxPrio() - gridElementGroup.getMinPrio() + 1;
		}
		
		public int getMinPri() {
			return gridElementGroup.getMinPrio();
		}
		
		@Override
		public String toString() {
			return "name: " + gridElementGroup.getName() + " size: " + getSize() + group;
		}
	}
}
