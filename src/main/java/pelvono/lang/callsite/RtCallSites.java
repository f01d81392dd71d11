/*
 * Registry of RtCallSite objects, with every public method synchronized on the registry. Sites are
 * added as they are created. Once more than 50000 are held, every site is deregistered and the
 * list restarts empty. Invalidation passes forward selector or caller changes to each site.
 * Removal leaves null slots, which every loop skips. Query methods collect site info into 1-based
 * runtime arrays.
 */
package pelvono.lang.callsite;

import java.util.ArrayList;
import java.util.Iterator;

import pelvono.lang.object.RtObject;

public class RtCallSites {

	/**
	 * The constructor replaces this list with one sized for 10000 entries.
	 */
	private ArrayList<RtCallSite> sites = new ArrayList<RtCallSite>();

	public static double totalTime = 0.0;
	public static long totalCalls = 0L;

	public RtCallSites() {
		sites = new ArrayList<RtCallSite>(10000);
	}

	public synchronized void add(RtCallSite site) {
		// With 50001 entries already held, the next add deregisters all of them, and the new site
		// becomes the only entry.
		if (this.sites.size() > 50000)
			deregister();
		sites.add(site);
	}

	public synchronized void deregister() {
		System.out.println("call site deregistration for cache size "
				+ this.sites.size());
		// A fresh list is installed before the old sites are deregistered, so the registry is
		// already empty while that loop runs.
		ArrayList<RtCallSite> tmp = sites; // swap
		sites = new ArrayList<RtCallSite>(10000);
		Iterator<RtCallSite> iter = tmp.iterator();
		while (iter.hasNext()) {
			RtCallSite tmpC = iter.next();
			if (tmpC != null) {
				tmpC.deregister();
			}
		}
	}

	public synchronized void invalidateSelector(RtObject selector) {
		System.out.print("selector invalidation ");
		System.out.println(selector);
		RtCallSite tmp = null;
		for (int i = 0; i < this.sites.size(); i++) {
			tmp = sites.get(i);
			if (tmp != null)
				tmp.invalidateSelector(selector);
		}
		return;
	}

	public synchronized void invalidateCaller(RtObject callerName) {
		System.out.print("caller invalidation ");
		System.out.println(callerName);
		ArrayList<RtCallSite> tmp = sites;
		Iterator<RtCallSite> iter = tmp.iterator();
		while (iter.hasNext()) {
			RtCallSite tmpC = iter.next();
			if (tmpC != null) {
				// Each site gets the caller name as a Java string, converted anew for every site.
				tmpC.invalidateCallerName(callerName.asJavaString());
			}
		}
		return;
	}

	public synchronized void removeCaller(RtObject callerName) {
		System.out.print("caller removal ");
		System.out.println(callerName);
		RtCallSite tmp = null;
		String cname = callerName.asJavaString();
		for (int i = 0; i < this.sites.size(); i++) {
			tmp = sites.get(i);
			if ((tmp != null) && (tmp._callerName.equals(cname))) {
				tmp.deregister();
				// The slot is nulled instead of removed, so index i and the list size stay valid
				// for the rest of the loop.
				sites.set(i, null);
			}
		}
		return;
	}

	public synchronized int numberOfSites() {
		return this.sites.size();
	}

	public synchronized RtObject getAllSitesInfo() {
		// Sized to the whole list, null slots included. Slots left over by nulls stay unfilled at
		// the end.
		RtObject rtn = RtObject.createNewArray(this.sites.size());
		int index = 1;
		Iterator<RtCallSite> iter = this.sites.iterator();
		while (iter.hasNext()) {
			RtCallSite tmpC = iter.next();
			if (tmpC != null) {
				rtn.instVarAtPut(index++, tmpC.getSiteInfo());
			}
		}
		return rtn;
	}

	public synchronized RtObject getAllSitesInfo(String callerName) {
		// Always created with 100 slots, whatever the match count; matches fill from slot 1.
		RtObject rtn = RtObject.createNewArray(100);
		int index = 1;
		Iterator<RtCallSite> iter = sites.iterator();
		while (iter.hasNext()) {
			RtCallSite tmp = iter.next();
			if ((tmp != null) && (tmp._callerName.equals(callerName))) {
				rtn.instVarAtPut(index++, tmp.getSiteInfo());
			}
		}
		return rtn;
	}

	public synchronized RtObject getAllSitesInfoForSelector(RtObject selector) {
		RtObject rtn = RtObject.createNewArray(100);
		int index = 1;
		Iterator<RtCallSite> iter = sites.iterator();
		while (iter.hasNext()) {
			RtCallSite tmp = iter.next();
			// Matches the selector by identity, so only the same selector object qualifies.
			if ((tmp != null) && (tmp.getSelector() == selector)) {
				rtn.instVarAtPut(index++, tmp.getSiteInfo());
			}
		}
		return rtn;
	}

	public synchronized void clearAllSitesInfo() {
		Iterator<RtCallSite> iter = this.sites.iterator();
		while (iter.hasNext()) {
			RtCallSite tmp = iter.next();
			if (tmp != null) {
				tmp.clearSiteInfo();
			}
		}

	}

	public synchronized RtCallSite findCallSite(String caller, String selector,
			String lineNumber) {
		Iterator<RtCallSite> iter = this.sites.iterator();
		RtCallSite rtn = null;
		RtCallSite test;
		// Stops at the first match; returns null when no site matches.
		while (iter.hasNext() && rtn == null) {
			test = iter.next();
			if (test != null && test.match(caller, selector, lineNumber)) {
				rtn = test;
			}
		}
		return rtn;
	}
}
