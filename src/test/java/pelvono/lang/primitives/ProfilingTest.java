/*
 * Tests the call-site profile that sites keep when the system starts with both rtProfile and
 * rtDebug set. TProf class run: and wide: each contain one send of a, and the tests read that
 * site's info through DebugPrims, by caller name and by a step kind. Before each test every site
 * is deregistered and its info cleared, so counts start at zero. describe flattens an info array
 * into text that the assertions compare, and the later tests check how invalidating, removing and
 * clearing change it.
 */
package pelvono.lang.primitives;

import static org.junit.jupiter.api.Assertions.*;
import static pelvono.PelvonoTestApp.*;

import java.lang.invoke.MethodType;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import pelvono.lang.callsite.RtCallSite;
import pelvono.lang.callsite.RtCallSites;
import pelvono.lang.object.RtFixedObjects;
import pelvono.lang.object.RtObject;

/** Profiling and call-site information (rtProfile). */
class ProfilingTest {

	/**
	 * The caller name under which the single site of run: is looked up.
	 */
	static final String CALLER = "TProf class run:";
	static String subclasses = "";
	static { for (int i = 1; i <= 12; i++) subclasses += cls("TP" + i, "TProf", null, 0); }
	/**
	 * The tests expect a to answer 1 for TProf and 2 for TProfSub, and b to answer 3.
	 */
	static final String PKG = packageStream("prof", cls("TProf", "Object", null, 0) + cls("TProfSub", "TProf", null, 0) + subclasses,
			method("class", "Object", "new", primMethod(0, "primObjectNew", "/ObjectPrims"))
			+ method("instance", "TProf", "a", begin(0, 0, 0) + lit("41") + RET + END)
			+ method("instance", "TProfSub", "a", begin(0, 0, 0) + lit("42") + RET + END)
			+ method("instance", "TProf", "b", begin(0, 0, 0) + lit("43") + RET + END)
			+ method("class", "TProf", "run:", begin(1, 0, 0) + var(1) + send(0, "a") + RET + END)
			+ method("class", "TProf", "wide:", begin(1, 0, 0) + var(1) + send(0, "a") + RET + END)
			+ method("class", "RtSystem", "siteInfo:", primMethod(1, "primGetSiteInfo", "/DebugPrims"))
			+ method("class", "RtSystem", "site:with:with:with:", primMethod(4, "primDebugStepWithWithWith", "/DebugPrims")));

	// call counts and times are taken only by sites linked while rtDebug is on too (RtCallSite.setBootstrapTarget)
	@BeforeAll
	static void boot() throws Throwable {
		start(PKG, "rtProfile=1", "rtDebug=1");
	}

	@BeforeEach
	void unlinkAll() {
		// Without this, sites linked in an earlier test would carry their counts and receiver
		// classes into the next one.
		RtCallSite.deregisterAll();
		DebugPrims.clearAllSiteInfo(null);
	}

	static RtObject str(String s) { return new RtObject(s); }
	static RtObject sym(String s) { return str(s).asSymbol(); }
	static String text(RtObject o) { return new String(o.objBodyBytes()); }
	/**
	 * run: sends a to the receiver through the one site in CALLER and answers the result as a
	 * long.
	 */
	static long run(RtObject rcvr) throws Throwable { return send(global("TProf"), "run:", rcvr).getLongValue(); }
	/** The info of the one site in CALLER, or nil. */
	static RtObject site() throws Throwable { return send(global("RtSystem"), "siteInfo:", str(CALLER)).instVarAt(1); }
	/** caller|line|selector|depth|count|receiver classes; */
	static String describe(RtObject info) {
		// Slots 1 to 3 are text and slots 4 and 5 are numbers; slot 6 holds the time and is
		// checked on its own.
		StringBuilder s = new StringBuilder(text(info.instVarAt(1)) + "|" + text(info.instVarAt(2)) + "|" + text(info.instVarAt(3))
				+ "|" + info.instVarAt(4).getLongValue() + "|" + info.instVarAt(5).getLongValue() + "|");
		RtObject rcvrs = info.instVarAt(7);
		// Slot 7 is nil when no receiver class was kept, so the loop checks for nil before reading
		// its size.
		for (int i = 1; rcvrs != RtFixedObjects._nil && i <= rcvrs.sizeField(); i++) s.append(text(rcvrs.instVarAt(i))).append(';');
		return s.toString();
	}

	@Test
	void siteInfoAfterSendsShowsCallerSelectorDepthCountAndReceiverClasses() throws Throwable {
		RtObject sys = global("RtSystem"), p = send(global("TProf"), "new");
		// Three sends through one site with receivers TProf, TProfSub, TProf give depth 2, since
		// there are two distinct classes, and count 3.
		assertEquals(1, run(p));
		assertEquals(2, run(send(global("TProfSub"), "new")));
		assertEquals(1, run(p));
		RtObject info = site();
		assertEquals(CALLER + "|1|a|2|3|TProf;TProfSub;", describe(info));
		assertTrue(info.instVarAt(6).getDoubleValue() > 0, info.instVarAt(6).toString());
		RtObject kind3 = RtObject.newInteger(3), caller = str(CALLER);
		// Step kind 3, given the caller, selector and line, answers the same info as siteInfo:;
		// for selector b, which has no site there, it answers nil.
		assertEquals(describe(info), describe(send(sys, "site:with:with:with:", kind3, caller, str("a"), str("1"))));
		assertSame(RtFixedObjects._nil, send(sys, "site:with:with:with:", kind3, caller, str("b"), RtFixedObjects._nil));
	}

	@Test
	void aNewSiteCountsFromZero_itsInfoListsTheTenReceiverClassesItKept() throws Throwable {
		StringBuilder kept = new StringBuilder();
		// Twelve distinct classes through one site give depth 12 and count 12, but only the first
		// ten classes are listed.
		for (int i = 1; i <= 12; i++) {
			send(global("TProf"), "wide:", send(global("TP" + i), "new"));
			if (i <= 10) kept.append("TP" + i + ";");
		}
		assertEquals("TProf class wide:|1|a|12|12|" + kept, describe(send(global("RtSystem"), "siteInfo:", str("TProf class wide:")).instVarAt(1)));
	}

	@Test
	void siteInfoIsGatheredAndClearedWhileSitesAreAdded() throws Exception {
		// A separate RtCallSites takes 5000 adds on another thread while this thread keeps
		// gathering and clearing info, and in the end it must list all 5000.
		RtCallSites sites = new RtCallSites();
		Thread adder = new Thread(() -> {
			for (int i = 0; i < 5000; i++) {
				RtCallSite site = new RtCallSite(MethodType.methodType(RtObject.class), "61");
				site._callerName = CALLER;
				site._callerLine = "1";
				sites.add(site);
			}
		});
		adder.start();
		while (adder.isAlive()) {
			sites.getAllSitesInfo();
			sites.clearAllSitesInfo();
		}
		adder.join();
		assertEquals(5000, sites.getAllSitesInfo().sizeField());
	}

	@Test
	void invalidateSelectorRelinksTheSiteToTheMethodNowInPlace() throws Throwable {
		// Slot 2 of the class holds its method dictionary; a and b are looked up in it so they can
		// be swapped and restored.
		RtObject p = send(global("TProf"), "new"), methods = global("TProf").instVarAt(2);
		RtObject a = MiscPrims.primIndentityDictAt(methods, sym("a")), b = MiscPrims.primIndentityDictAt(methods, sym("b"));
		assertEquals(1, run(p));
		MiscPrims.primIdentityDictAtPut(methods, sym("a"), b);
		try {
			assertEquals(1, run(p)); // the linked guard still calls the old method
			reset();
			// Invalidating a prints the selector and the callers it unlinks, and sets the site
			// back to depth 0 and count 0.
			MiscPrims.invalidateSelector(null, sym("a"));
			assertTrue(output().contains("selector invalidation Symbol #a\n" + CALLER + "\n"), output());
			assertEquals(CALLER + "|1|a|0|0|", describe(site()));
			// After relinking, the site calls b's method, which answers 3.
			assertEquals(3, run(p));
			assertEquals(CALLER + "|1|a|1|1|TProf;", describe(site()));
		} finally {
			// Putting a back and invalidating again stops the swapped method from leaking into
			// other tests.
			MiscPrims.primIdentityDictAtPut(methods, sym("a"), a);
			MiscPrims.invalidateSelector(null, sym("a"));
		}
	}

	@Test
	void invalidateCallerRemoveCallerClearCodeCacheClearSiteInfoAndTheProfileFlag() throws Throwable {
		RtObject p = send(global("TProf"), "new"), s = send(global("TProfSub"), "new");
		run(p);
		run(s);
		// invalidateCaller keeps the site registered and only resets its counts and receiver
		// classes.
		MiscPrims.invalidateCaller(null, str(CALLER));
		assertEquals(CALLER + "|1|a|0|0|", describe(site()));
		assertEquals(2, run(s));
		assertEquals(CALLER + "|1|a|1|1|TProfSub;", describe(site()));
		DebugPrims.clearAllSiteInfo(null);
		// Clearing all site info sets the count to 0 and the time to 0.0.
		assertEquals("0 0.0", site().instVarAt(5).getLongValue() + " " + site().instVarAt(6).getDoubleValue());

		MiscPrims.removeCaller(null, str(CALLER));
		assertSame(RtFixedObjects._nil, site());
		assertEquals(1, run(p)); // the removed site relinks and registers again
		assertEquals(CALLER + "|1|a|1|1|TProf;", describe(site()));
		// Clearing the code cache answers true and drops the site as well.
		assertSame(RtFixedObjects._true, MiscPrims.primClearCodeCache(null));
		assertSame(RtFixedObjects._nil, site());

		// With profiling off the call is still counted, but no receiver classes are kept; the flag
		// is set again in finally.
		DebugPrims.setProfileFlag(null, RtFixedObjects._false);
		try {
			run(s);
			assertEquals(CALLER + "|1|a|1|1|", describe(site())); // no receivers are kept with profiling off
		} finally {
			DebugPrims.setProfileFlag(null, RtFixedObjects._true);
		}
	}
}
