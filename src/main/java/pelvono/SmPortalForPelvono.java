/*
 * Bridges system messages between the Still side and a Pelvono runtime. The constructor connects
 * on the "pelvono" channel, registers the portal in RtFixedObjects.smPortal, builds a
 * PelvonoLoader from the start map and then calls RtSystem's launch: method with those parameters.
 * Outgoing Pelvono messages are 1-based arrays (slot 1 header bytes, slot 2 a topic array, slot 3
 * a list of items, optional slot 4 a CBOR buffer), and createSmMessage turns them into
 * SystemMessage objects. Incoming SystemMessages are rebuilt into the same array shape by
 * asPelvonoArray and handed to Pelvono on a daemon thread, but only once _launched is set.
 */
package pelvono;

import java.lang.invoke.MethodHandle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import pelvono.lang.callsite.RtDebugger;
import pelvono.lang.object.RtFixedObjects;
import pelvono.lang.object.RtObject;
import pelvono.lang.primitives.PelvonoPrims;
import pelvono.loader.PelvonoLoader;
import pelvono.portal.PelvonoAppPortal;
import pelvono.sm.RiriUtilities;
import pelvono.sm.SmArray;
import pelvono.sm.SmCborBuffer;
import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;
import pelvono.util.GuruUtilities;
import pelvono.util.RtByteBuffer;

/**
 * create instance of SmPortalForPelvono in Still app to pass smtalk messages to/from the Pelvono app
 */
public class SmPortalForPelvono extends PelvonoAppPortal {
    /**
     * Gates passSmToApp: messages that arrive while this is false are dropped without logging.
     */
    private boolean _launched = false;
    /**
     * Kept so that launch can turn the same start parameters into Pelvono strings after the loader
     * has used them.
     */
    private HashMap<String, String> _startMap = null;

    
    /**
     * create this SmPortalForPelvono with the relevant start parameters
     * @param sm
     * @param map with start parameters
     */
    public SmPortalForPelvono(SystemMessage sm, HashMap<String, String> map) {
        super();
        //connect to Still

        _channel = "pelvono";
        this.initConnection(map);
        _connection._nodeName = "pelvono";
        createConnection(null);
        // The portal is registered here, before the loader is built and before launch runs.
        RtFixedObjects.smPortal = this;
        
        //start loader
        _startMap = map;
        
        // A loader failure is only logged; construction goes on, _launched is still set and launch
        // is still tried, which logs and returns if RtSystem is then missing.
        try{
            new PelvonoLoader(this,_startMap);
        }
        catch (Exception e) {
            logError("Pelvono loader failure");
        }

        // Set before launch runs, so passSmToApp already forwards messages while launch is still
        // in progress.
        _launched = true;
        
        //launch Pelvono
        launch();
        log(" ready");
        
    }

    /**
     * Builds a flat key/value array from the start map, finds the global RtSystem class and calls
     * its launch: method with that array; a missing class or method is logged and ends the call,
     * and the method's result is ignored.
     */
    private void launch(){
        // message RtSystem launch with init parms, lookup in globals
        logDebug("send launch msg");
        // Two slots per entry, filled from index 1 because Pelvono arrays are 1-based; for {a=1,
        // b=2} the slots hold a, 1, b, 2 in HashMap iteration order.
        RtObject params = RtObject.createNewArray(_startMap.size()*2);
        Iterator<String> iter = _startMap.keySet().iterator();
        int index = 1;
        while (iter.hasNext()) {
            String key = iter.next();
            String val = _startMap.get(key);
            params.instVarAtPut(index++, new RtObject(key));
            params.instVarAtPut(index++, new RtObject(val));
        }

        RtObject name = new RtObject("RtSystem").asSymbol();

        RtObject cls = RtObject.getGlobal(name);

        if (cls == RtFixedObjects._nil) {
            logError("Missing Pelvono class RtSystem in launch");
            return;
        }
        MethodHandle mh = null;
        try {
             mh = cls.lookupSelf(new RtObject("launch:").asSymbol());
        } catch (Throwable e1) {
            e1.printStackTrace();
        }

        if (mh == null) {
            logError("Missing Pelvono launch method");
            return;
        }
        try {
            // invokeExact needs the call-site type to match the handle exactly, hence the RtObject
            // cast; the argument array goes first and the class second.
            RtObject object = (RtObject) mh.invokeExact(params, cls);
        } catch (Throwable e) {
            e.printStackTrace();
            RtDebugger.queueErrorToConsole("error with launch with args", e);
        }
    }

    public boolean sendSmToCell( RtObject rtmsg) {

        // Delegates to the inherited SystemMessage overload and returns its result unchanged.
        SystemMessage sm = createSmMessage( rtmsg);
        return sendSmToCell(sm);
    }


    /**
     * The sync object is used as an id only when it is a byte string; otherwise the id is null.
     * The reply comes back as a 4-slot Pelvono array.
     */
    public RtObject sendSyncSmToCell( RtObject rtmsg, RtObject sync) {
        String syncId = null;
        if (sync.isByteString()) syncId = sync.asJavaString();

        SystemMessage sm = createSmMessage( rtmsg);
           

        // The sync reply is converted with the same asPelvonoArray used for incoming messages, so
        // callers see the same array layout.
        return asPelvonoArray(sendSyncSmToCell(sm,syncId));
    }


    /**
     * Topic slots 1 to 4 become the SystemMessage's constructor arguments. If the array has
     * exactly 4 slots and slot 4 is not nil, that CBOR buffer becomes the payload and the item
     * list is ignored. Otherwise the items in slot 3 are encoded one by one, each chosen by its
     * first byte.
     */
    private SystemMessage createSmMessage(RtObject rtmsg){
        RtObject rtTopic = rtmsg.instVarAt(2);
        SystemMessage sm = new SystemMessage(
                rtTopic.instVarAt(1).asJavaString(),
                rtTopic.instVarAt(2).asJavaString(),
                rtTopic.instVarAt(3).asJavaString(),
                rtTopic.instVarAt(4).asJavaString() );
        sm._header = rtmsg.instVarAt(1).objBodyBytes();
        // A QoS of 0 is raised to 1; any other value is kept.
        if (sm.getQos() == 0) sm.setQos(1);

        //might already come with CBOR payload
        if (rtmsg.sizeField() == 4 && rtmsg.instVarAt(4) != RtFixedObjects._nil) {
            //has payload
            sm._payload = (SmCborBuffer) rtmsg.instVarAt(4).objBody();
            return sm;
        }
        
        //get each object into the buffer
        
        RtObject params = rtmsg.instVarAt(3);
        // Trace for items [X marked 3, Y, Z CBOR]: X takes Y as its JSON body (j becomes 3), Z is
        // read next (j becomes 4), and since 4 exceeds the size the loop ends.
        RtObject tmp = params.instVarAt(1); //first item  (base 1 index)
        int j = 2;  //next item
        while (tmp != RtFixedObjects._nil){
           byte[] bytes = tmp.objBodyBytes();
            // A first byte of 3 marks JSON: the marker item itself is not added; the item after it
            // is consumed and added.
            if (bytes[0] == (byte)3) {
                //json
                tmp = params.instVarAt(j++);
                sm.add(tmp.objBodyBytes());
            } else
                if (bytes[0] > 0x1f) {  //CBOR
                    sm.addCbor(bytes);
                } else {
                    //ririOmapList
                    if (bytes[0] == (byte)28) {
                        ArrayList<SmOmap> omaps = RiriUtilities.ririStringToOmaps(bytes);
                        omaps.forEach((map) -> {
                            sm.add(map);
                        });
                    }
                    //ririString
                    if (bytes[0] == (byte)29) {
                        sm._payload.put(RiriUtilities.ririBytesToString(bytes));
                    }
                    // ririList
                    if (bytes[0] == (byte)30) {
                        sm._payload.put(RiriUtilities.ririBytesToList(bytes));
                    }
                }
            // The walk ends after the last slot, or earlier at the first nil item.
            if (j > params.sizeField()) {
                tmp = RtFixedObjects._nil;
            } else {tmp = params.instVarAt(j++);}
        }
        return sm;
    }

    /**
     * Layout: slot 1 header, slot 2 topic (slot 5 of the topic left unset, topic string in slot
     * 6), slot 3 the items in riri form, slot 4 the CBOR payload wrapped in a Java holder.
     */
    private RtObject asPelvonoArray(SystemMessage sm){
        //build the pelvono array
        sm.rewind();
        RtObject rtn = RtObject.createNewArray(4);
        rtn.instVarAtPut(1,new RtObject(sm._header));
        //add cbor payload
        RtObject cbor = new RtObject();
        cbor.createJavaHolder(RtFixedObjects.smCborBufferCf, sm._payload);
        // The payload is rewound after wrapping so that Pelvono code reading the holder starts at
        // its beginning.
        sm._payload.rewind();
        rtn.instVarAtPut(4, cbor);
        //add individual objects in ririForm
        RtObject msg = RtObject.createNewArray(100);
        byte[] nextItem = nextItemAsRiri(sm);
        int j = 1;
        while (nextItem != null) {
            msg.instVarAtPut(j++, new RtObject(nextItem));
            nextItem = nextItemAsRiri(sm);
        }
        rtn.instVarAtPut(3, msg);
        //build the topic
        RtObject topic = RtObject.createNewArray(6);
        topic.instVarAtPut(1, new RtObject(sm.getChannel()));
        topic.instVarAtPut(2, new RtObject(sm.getApi()));
        topic.instVarAtPut(3, new RtObject(sm.getMessageId()));
        topic.instVarAtPut(4, new RtObject(sm.getSource()));
        topic.instVarAtPut(6, new RtObject(sm.getTopic()));
        rtn.instVarAtPut(2,topic);

        return rtn;

    }

    /**
     * receive a message from Still and pass it to the Pelvono App
     * @param sm
     */
    public void passSmToApp(SystemMessage sm){
        if (_launched) {
            try {
                RtObject msg = asPelvonoArray(sm);
                // asPelvonoArray consumed the message's items, so it is rewound before the
                // thread's debug logging reads the topic and payload.
                sm.rewind();

                // A new daemon thread per message keeps the caller from waiting on Pelvono and
                // does not keep the JVM alive; exceptions inside run are not caught by the handler
                // below.
                Thread t = new Thread("RtRecvSm") {
                    public void run() {
                        if (logDebug()) {
                            logDebug(new StringBuilder("receive ")
                                    .append(sm.getPrintTopic()).toString());
                            logDebug(new StringBuilder("body ")
                                    .append(sm.getPayload().getOmap()).toString());
                        }

                        PelvonoPrims.sendSmToPelvono(msg);
                    }
                };
                t.setDaemon(true);
                t.start();
            } catch (Throwable e) {
                // Only failures in conversion or thread start reach here; they are logged, printed
                // and queued to RtDebugger.
                logError("sm to pelvono fail");
                System.out.println(e);
                try {
                    RtDebugger.queueError(e.toString(),e);
                } catch (Throwable e1) {
                    logError("sm to pelvono queue error fail");
                    e1.printStackTrace();
                }
            }
        }
     }

    /**
     * Returns null at the end or at a Null item, which ends the loop in asPelvonoArray. Bytes items
     * pass through unchanged. Arrays become their elements' strings, each preceded by a '+'
     * separator.
     */
    private byte[] nextItemAsRiri(SystemMessage sm){
        String type = sm.nextItemType();
        if (type.equals("end")) return null;
        if (type.equals("Null")) return null;
        if (type.equals("Bytes")) return sm.nextBytes();
        //convert omap to riri
        if (type.equals("Array")){
            //riri form is just strings separated by '+'
            SmArray array = sm.getPayload().getArray();
            RtByteBuffer bytes = new RtByteBuffer();
            array.forEach((y) -> {
                bytes.sep('+');
                bytes.append(y.toString());
            });
            return bytes.toBytes();
        }
        // Any other item type is read as an omap; a null omap yields null and so also ends
        // asPelvonoArray's loop.
        return asRiriBytes(sm.nextOmap());

    }

    /**
     * Writes the map name first, then each entry as '+' followed by either the bare value or key
     * '=' value; nested arrays and omaps add '~' before each element or pair. A map named m
     * holding k -> "v" and a keyless "w" gives m, +k=v, +w.
     */
    private static byte[] asRiriBytes(SmOmap map) {
        if (map == null) return null;
        RtByteBuffer bytes = new RtByteBuffer();
        if (map.getName() != null) {
            bytes.append(GuruUtilities.asBytes(map.getName()));
        }
        map.forEach((k,v) -> {
            //run this for each key-value pair in map
            if (k == null)  
                //no key, value goes into array
                bytes.sep('+');
            else {
                //key=value
                bytes.sep('+');
                bytes.append(k);
                bytes.sep('=');
            }

            // Only byte[], String, SmArray and SmOmap values are written; values of any other
            // class leave just the separator and key.
            if (v.getClass() == byte[].class) {
                bytes.append((byte[]) v);
            }
            if (v.getClass() == String.class) {
                bytes.append((String)v);
            }
           if (v.getClass() == SmArray.class) {
                ((SmArray)v).forEach((y) -> {
                    bytes.sep('~');
                    bytes.append(y.toString());
                });
            }
            if (v.getClass() == SmOmap.class) {
                if (((SmOmap)v).getName() != null) {
                    bytes.sep('~');
                    bytes.append(GuruUtilities.asBytes(((SmOmap)v).getName()));
                }
                ((SmOmap)v).forEach((k2,v2) -> {
                    bytes.sep('~');
                    bytes.append(k2);
                    bytes.sep('=');
                    bytes.append(v2.toString());
                });
            }
        });
        return bytes.toBytes();
    }
}
