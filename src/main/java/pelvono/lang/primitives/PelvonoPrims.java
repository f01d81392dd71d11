package pelvono.lang.primitives;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.invoke.MethodHandle;
import java.util.Calendar;
import java.util.TimeZone;

import pelvono.lang.callsite.RtCallSite;
import pelvono.lang.callsite.RtDebugger;
import pelvono.lang.exception.RtDebugTerminateThread;
import pelvono.lang.object.RtFixedObjects;
import pelvono.lang.object.RtObject;
import pelvono.util.GuruUtilities;

public class PelvonoPrims {

	// <number> guruTime()
	public static RtObject primGuruTime(RtObject rcvr){
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		Calendar epoch = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		epoch.set(Calendar.YEAR, 1990);
		epoch.set(Calendar.MONTH, Calendar.JANUARY);
		epoch.set(Calendar.DAY_OF_MONTH, 1);
		epoch.set(Calendar.HOUR_OF_DAY , 0);
		epoch.set(Calendar.MINUTE , 0);
		epoch.set(Calendar.SECOND , 0);
		// The difference is in milliseconds since the epoch built above. Dividing by 1000
		// truncates to whole seconds, so 90,061,500 ms gives 90,061.
		long delta = cal.getTimeInMillis() - epoch.getTimeInMillis();
		return new RtObject(delta / 1000L);
	}
	
	// long uniqueGuruId()
	public static RtObject primUniqueGuruId(RtObject rcvr){
		return new RtObject(RtFixedObjects.smPortal.shortUUID());
	}

	// next-sync-id
	public static RtObject primNextSyncId(RtObject rcvr){
		return RtFixedObjects._nil;
	}

	public static RtObject primNewSm(RtObject rcvr){
		return RtFixedObjects._true;
	}

	// base 36 string converted to long value
	// long uniqueGuruId(String base36UniqueId)
	public static RtObject primUniqueGuruId(RtObject rcvr, RtObject guruId){
		// The body bytes are read as base-36 digits and the result is returned as a long.
		return new RtObject(GuruUtilities.convertBase36(guruId.objBodyBytes()).longValue());
	}

	// allows an SmCell to know its id on the Sm cell bus
	// long systemGuruId()
	public static RtObject primSystemGuruId(RtObject rcvr){
		return new RtObject(RtFixedObjects.smPortal.getCellId());
	}

	// send-async:to: 
	public static RtObject primSendAsyncSM(RtObject rcvr, RtObject msg){
		// Maps the Java boolean onto the Pelvono true and false objects.
		boolean rtn = RtFixedObjects.smPortal.sendSmToCell(msg);
		if(rtn)
			return RtFixedObjects._true;
		else
			return RtFixedObjects._false;
	}

	// send-sync:to: 
	public static RtObject primSendSyncSM(RtObject rcvr, RtObject msg, RtObject option){
		return RtFixedObjects.smPortal.sendSyncSmToCell(msg, option);
	}

	// hands a received message to RiSystemMessageManager>>receiveMessage:
		public static boolean sendSmToPelvono(RtObject msg){
			// The handler is looked up by symbol only on the first call, then cached in rcvMessage
			// for every later message.
			RtObject method = RtFixedObjects.rcvMessage;
			if(method == null){
				RtObject name = new RtObject("RiSystemMessageManager").asSymbol();
				RtObject cls = RtObject.getGlobal(name);
				method = cls.lookupMethodSelf(new RtObject("receiveMessage:").asSymbol());
				RtFixedObjects.rcvMessage = method;
			}
			MethodHandle mh = null;
			try {
				mh = RtCallSite.primGetMethodHandle(method);
			} catch (Throwable e1) {
				System.out.println("could not find receiveMessage method");
				e1.printStackTrace();
			}
			RtObject rcvr = null;
			try {
				// attach the message to the current thread before invoking the handler
				RtFixedObjects.setThreadMessage(msg);
				// invokeExact needs the exact call type, so the result is cast to RtObject. If no
				// handle was found, mh is null, and the resulting exception is queued like any
				// other failure.
				rcvr = (RtObject)mh.invokeExact(msg, method.instVarAt(4).instVarAt(1));
			} catch (RtDebugTerminateThread e){
				System.out.println("debugger terminate thread");
			} catch (Throwable e){
				try {
					RtDebugger.queueError("Sm to Rt terminated " + e.toString(), e);
				} catch (Throwable e1) {
					System.out.println(e.toString() + " Sm to Rt terminated thread automatically");
					e1.printStackTrace();
				}
			}
			// Always true, whatever the handler did or threw.
			return true;
		}


	// send-error:  "error msg"
	public static RtObject primSendError(RtObject rcvr, RtObject message){
			RtDebugger.queueErrorToConsole(new String(message.objBodyBytes()), null);
		return RtFixedObjects._nil;
	}
	
	// <> subscribe:
	public static RtObject primSubscribe(RtObject rcvr, RtObject topic){
		try {
			// ISO-8859-1 maps each byte to one char and is always available, so the catch never
			// runs. unsubscribe: must append the same "/#" suffix to match.
			RtFixedObjects.smPortal.subscribe(new String(topic.objBodyBytes(), "ISO-8859-1") + "/#");
		} catch (UnsupportedEncodingException e) {
		}
		return RtFixedObjects._true;
	}

	// <> unsubscribe:
	public static RtObject primUnsubscribe(RtObject rcvr, RtObject topic){
		try {
			RtFixedObjects.smPortal.unsubscribe(new String(topic.objBodyBytes(), "ISO-8859-1") + "/#");
		} catch (UnsupportedEncodingException e) {
		}
		return RtFixedObjects._true;
	}

	// <> writeToConsole: string
	public static RtObject primWriteToConsole(RtObject rcvr, RtObject string){
		// Strings print from their raw bytes with the platform charset. Any other object prints
		// through toString.
		if(string.classField() == RtFixedObjects.stringCf){
			System.out.println(new String(string.objBodyBytes()));
		} else {
			System.out.println(string.toString());
		}
		return string;
	}

	// <> writeToEmit: string
	public static RtObject primWriteToEmit(RtObject rcvr, RtObject string){
		// Only strings reach the portal log. Other objects go to standard output instead.
		if(string.classField() == RtFixedObjects.stringCf){
			RtFixedObjects.smPortal.log(new String(string.objBodyBytes()));
		} else {
			System.out.println(string.toString());
		}
		return string;
	}

	// returns the message attached to the current thread
		public static RtObject getThreadMessage(RtObject rcvr) {
			return RtFixedObjects.getThreadMessage();
		}

		// save guru file
		public static RtObject primSaveGuruFile(RtObject rcvr, RtObject file) {
			byte[] bytes = file.objBodyBytes();
			String shaName = GuruUtilities.getGuruFileNameFor(bytes);
			File dbFile = null;
			try {
				// The generated name is only the temp-file prefix, so it must be at least three
				// characters. A null suffix gives ".tmp".
				dbFile = File.createTempFile(shaName, null);
			} catch (IOException e) {
				e.printStackTrace();
				return RtFixedObjects._primFail;
			}
			FileOutputStream fout = null;
			try {
				fout = new FileOutputStream(dbFile);
				fout.write(bytes);
			} catch (IOException e) {
				return RtFixedObjects._primFail; // the stream is still closed below
			} finally {
				try {
					// If the stream could not be opened, fout is null. close then throws, and the
					// primitive fails.
					fout.close();
				} catch (Exception e) {
					return RtFixedObjects._primFail;
				}
			}
			// Returns the generated name, not the path of the temp file written.
			return new RtObject(shaName);
		}

		// read guru file
		public static RtObject primReadGuruFile(RtObject rcvr, RtObject pathName) {
			return new RtObject(GuruUtilities.getFile(pathName.asJavaString()));
		}

}
