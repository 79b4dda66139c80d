/*
 * Keeps one process-wide registry of login sessions, keyed by a string built from the payload's
 * class, publication, user, subsystem and optional session id. handlePayload creates a session on
 * the first payload for a key and merges attributes into it on later ones. Queries take all
 * sessions or one publication's, narrow them by attribute filters and optionally sort them. The
 * expiry task removes entries by key through removeSession.
 */
package com.drasatia.service.user;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import neo.util.bus.Payload;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class SessionManager {
	protected final Logger mLogger = Logger.getLogger(this.getClass());

	private Hashtable sessions = new Hashtable();

	private static SessionManager instance = new SessionManager();

	private SessionManager() {
		mLogger.debug("Constructing SessionManager");
	}

	public static SessionManager getInstance() {
		return instance;
	}

	private String getKey(Payload pPayload) {
		// Example: publication 3, user "u1", subsystem "web" and no session id give "<payload
		// class>|Pub:3|User:u1|Subsystem:web". A session id "s1" appends "|SessionId:s1", and
		// missing user or subsystem attributes appear as "null".
		return pPayload.getClass()
		+ "|Pub:" + pPayload.getPublicationId() + "|User:"
		+ pPayload.getAttribute("user") + "|Subsystem:"
		+ pPayload.getAttribute("subsystem")
		+ (StringUtils.isBlank(pPayload.getAttribute("sessionid")) ? ""
				: "|SessionId:" + pPayload.getAttribute("sessionid"));
	}

	public void removeSession(String pKey) {
		// Hashtable.remove returns the removed session, or null for an unknown key, and that
		// result is what gets logged.
		mLogger.debug("Removing session with key " + pKey + ": " + sessions.remove(pKey));
	}

	public void handlePayload(Payload pPayload) {
		mLogger.debug("Entered handlePayload. Payload publication: " + pPayload.getPublicationId() + ", source terminal: " + pPayload.getSourceTerminal());
		String key = getKey(pPayload);
		mLogger.debug("Session key: " + key);
		Session session = (Session) sessions.get(key);
		mLogger.debug("Session: " + session);

		if (session != null) {
			mLogger.debug("Updating existing session: " + session);
			updateSession(session, pPayload);
		} else {
			mLogger.debug("Session is a new session");
			Iterator iterator = pPayload.getAttributeNames().iterator();
			// Hashtable rejects null keys and values, so an attribute with a null value would
			// throw here.
			Map attributes = new Hashtable();
			while (iterator.hasNext()) {
				String attributeName = iterator.next().toString();
				Object value = pPayload.getAttribute(attributeName);
				mLogger.debug("Key: " + attributeName + ", value: " + value);
				attributes.put(attributeName, value);
			}
			// SessionImpl stamps the spawned and last-updated times and clears the expired flag.
			session = new SessionImpl(key, pPayload.getPublicationId(),
					attributes);
			sessions.put(key, session);
		}
	}

	private void updateSession(Session pSession, Payload pPayload) {
		mLogger.debug("Updating " + pSession);
		Iterator iterator = pPayload.getAttributeNames().iterator();
		while (iterator.hasNext()) {
			String attributeName = (String) iterator.next();
			String attributeValue = pPayload.getAttribute(attributeName);
			// Attributes are overwritten one by one; keys missing from this payload keep their old
			// values.
			pSession.setAttribute(attributeName, attributeValue);
		}
		pSession.update();
	}

	public Session[] getSessions() {
		return (Session[]) sessions.values().toArray(new Session[0]);
	}

	public Session[] getSessions(Long pPublicationId, Hashtable pFilter,
			boolean pExactMatch, final String pSortBy,
			final boolean pReverseSort) {
		mLogger.debug("Entered getSessions");
		// A null publication id selects sessions from every publication.
		Session[] sessionsA = getSessions(pPublicationId);
		// Each filter entry narrows the previous result, so all entries must match. Entries with
		// blank values are skipped, and a blank key searches all attributes.
		if (pFilter != null && !pFilter.isEmpty()) {
			for (Enumeration enumeration = pFilter.keys(); enumeration
					.hasMoreElements();) {
				Object key = enumeration.nextElement();
				String searchFor = (String) pFilter.get(key);
				mLogger.debug("Filter: " + key + "=" + searchFor);
				if (StringUtils.isNotBlank(searchFor)) {
					sessionsA = filter(sessionsA, key.toString(), searchFor,
							pExactMatch);
				}
			}
		}

		if (StringUtils.isNotBlank(pSortBy)) {
			// Sessions lacking the sort attribute are placed after all others.
			Arrays.sort(sessionsA, new Comparator() {

				// Comparison ignores case, and sessions lacking the attribute stay last even when
				// reversed. Example: values "b", none and "A" sort ascending to "A", "b", none,
				// and descending to "b", "A", none.
				public int compare(Object pObject1, Object pObject2) {
					if (pObject1 instanceof Session
							&& pObject2 instanceof Session) {
						String thisVal = ((Session) pObject1).getAttribute(pSortBy);
						String anotherVal = ((Session) pObject2).getAttribute(pSortBy);
						if (thisVal != null && anotherVal != null) {
							if (!pReverseSort) {
								return thisVal.compareToIgnoreCase(anotherVal);
							} else {
								return anotherVal.compareToIgnoreCase(thisVal);
							}
						}
						if (thisVal != null || anotherVal != null) {
							return thisVal == null ? 1 : -1;
						}
					}
					return 0;
				}
			});
		}

		return sessionsA;
	}

	private Session[] filter(Session[] pSessions, String pKey,
			String pSearchFor, boolean pExact) {
		// A HashSet removes duplicates but gives no order, so unsorted results come back in no set
		// order.
		Set matching = new HashSet();
		for (int i = 0; i < pSessions.length; i++) {
			Session session = pSessions[i];
			// With a blank key, the session is kept if any of its attributes matches.
			if (StringUtils.isBlank(pKey)) {
				Iterator iterator = session.getAttributeNames().iterator();
				while (iterator.hasNext()) {
					String attributeName = (String) iterator.next();
					String attributeValue = session.getAttribute(attributeName);
					if (matches(attributeValue, pSearchFor, pExact)) {
						matching.add(session);
					}
				}
			} else {
				String attributeValue = session.getAttribute(pKey);
				if (matches(attributeValue, pSearchFor, pExact)) {
					matching.add(session);
				}
			}
		}
		return (Session[]) matching.toArray(new Session[matching.size()]);
	}

	/**
	 * Both sides are trimmed and lower-cased, and a blank value never matches. Example: " Ann "
	 * matches "ann" exactly, and also matches "nn" when the match is not exact.
	 */
	private boolean matches(String k, String pSearchFor, boolean pExact) {
		if (!pExact) {
			return StringUtils.isNotBlank(k)
			&& StringUtils.isNotBlank(pSearchFor)
			&& k.trim().toLowerCase().indexOf(
					pSearchFor.trim().toLowerCase()) >= 0;
		} else {
			return StringUtils.isNotBlank(k)
			&& StringUtils.isNotBlank(pSearchFor)
			&& k.trim().toLowerCase().equals(
					pSearchFor.trim().toLowerCase());
		}
	}

	private Session[] getSessions(Long pPublicationId) {
		List result = new ArrayList();
		for (Iterator iterator = sessions.values().iterator(); iterator
		.hasNext();) {
			Session session = (Session) iterator.next();
			// The session's int publication id is widened to long for the comparison.
			if (pPublicationId == null
					|| session.getPublicationID() == pPublicationId.longValue()) {
				result.add(session);
			}
		}
		return (Session[]) result.toArray(new Session[result.size()]);
	}

	public Collection getAttributeNames() {
		// A sorted union of the attribute names of all sessions.
		TreeSet collection = new TreeSet();
		for (Iterator iterator = sessions.values().iterator(); iterator
		.hasNext();) {
			Session session = (Session) iterator.next();
			collection.addAll(session.getAttributeNames());
		}
		return collection;
	}
}
