/*
 * Boots the runtime by reading CFF streams that are fetched from the "guru" cell with synchronous
 * system messages. The constructor runs loadPelvono, which sets up RtFixedObjects from the map;
 * startupPelvono then builds a query and loadShortcutPelvono reads the top-level stream, where an
 * ACTIONS item handled by RtBootLoader lists packages that are each fetched and passed to
 * loadFrom. loadFrom turns CLASSES records into class objects registered as globals and METHODS
 * records into compiled methods stored in those classes' lookups, so a class record must come
 * before the methods and subclasses that name it. Most read errors are printed and end the current
 * loop instead of propagating.
 */
package pelvono.loader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.invoke.MethodHandle;
import java.util.HashMap;

import pelvono.SmPortalForPelvono;
import pelvono.cff.CffInfo;
import pelvono.cff.CffItemHeader;
import pelvono.cff.CffReader;
import pelvono.lang.callsite.RtDebugger;
import pelvono.lang.object.RtFixedObjects;
import pelvono.lang.object.RtObject;
import pelvono.lang.primitives.MiscPrims;
import pelvono.lang.primitives.ObjectPrims;
import pelvono.sm.SystemMessage;
import pelvono.util.GuruUtilities;

public class PelvonoLoader {

	/**
	 * Cleared by the first METHODS section that loadFrom meets, so
	 * RtFixedObjects.initializeBaseClasses runs once per loader, after whatever classes were read
	 * before that point.
	 */
	private boolean initBaseClasses = true;
	private SmPortalForPelvono _portal;

	/**
	 * All loading happens during construction; the portal is stored first because loadPelvono and
	 * everything after it log through it.
	 */
	public PelvonoLoader( SmPortalForPelvono portal, HashMap<String, String> map ) {
		_portal = portal;
		_portal.log( "begin init pelvono" );
		loadPelvono( map );
	}

	/**
	 * start up Pelvono
	 */

	public void loadPelvono( HashMap<String, String> map ) {
		_portal.logDebug( "begin load pelvono" );

		// initial special static values
		RtFixedObjects.initialize( map );
			
		// do start up
		try {
			// Any exception from startup is caught and only logged, so construction still
			// completes and "finished loading" is logged even after a failure.
			startupPelvono( map );
		} catch ( Exception e ) {
			_portal.logError( "Pelvono loader failure" );
		}
		_portal.log( "finished loading Pelvono" );
	}

	/**
	 * Missing reply data becomes an empty byte array, so callers always receive a non-null reader.
	 */
	private static CffReader getCffReaderFor( String query ) {
		byte[] bytes = guruRead( query );
		if ( bytes == null ) {
			bytes = new byte[0];
		}

		return new CffReader( new ByteArrayInputStream( bytes ) );
	}

	/**
	 * Builds a "GR" query action whose parameters come from the query split on ';' and turned into
	 * key/value pairs by GuruUtilities. Returns null when there is no reply or the reply is an
	 * error.
	 */
	private static byte[] guruRead( String query ) {
		
		SystemMessage sm = new SystemMessage( "guru", "action", null,
				"pelvono" );
		sm.getPayload().startOmap( "GR" ); // query action
		sm.getPayload().put( "query" ); // read action
		sm.getPayload().startOmap( null ); // read parameters

		HashMap<String, String> props = GuruUtilities
				.stringsAsHashMap( query.split( ";" ) );
		props.forEach( ( k, v ) -> sm.getPayload().put( k, v ) );
		sm.getPayload().end(); // parameters
		// "sort" is placed after the parameters omap is closed, so it belongs to the GR omap, not
		// to the parameters.
		sm.getPayload().put( "sort", "last" ); // sort order
		sm.getPayload().end(); // query action

		byte[] ret = null;
		SystemMessage reply = RtFixedObjects.smPortal.sendSyncSmToCell( sm, null );
		if ( reply != null ) {
			if ( reply.isError() ) {
				System.out.println( "GR error" );
				return ret;
			}

			// Rewinding and skipping one item makes the result the bytes of the reply's second
			// item.
			reply.rewind();
			reply.skipItem();
			ret = reply.nextBytes();
		}
		return ret;
	}

	/**
	 * Encodes the string as US-ASCII and replaces every byte equal to from with to. Java bytes are
	 * signed, so a from value above 127 never matches.
	 */
	private static byte[] replaceByteWithByteIn( int from, int to, String list ) {
		byte[] in = null;
		try {
			in = list.getBytes( "US-ASCII" );
			for ( int i = 0; i < in.length; i++ )
				if ( in[i] == from ) {
					in[i] = (byte)to;
				}
		} catch ( UnsupportedEncodingException e ) {
			e.printStackTrace();
		}
		return in;
	}

	/**
	 * The reader's checksum must be a multiple of 256, e.g. 512 passes and 513 prints an error; a
	 * bad checksum is only reported and loading goes on.
	 */
	private static void doChecksum( CffReader din ) {
		int chk = din.getChecksum();
		if ( chk % 256 != 0 ) {
			System.out.println( "Checksum error [" + chk + "]" );
		}
	}

	/**
	 * rtLoad takes precedence: with rtLoad=7 the query is "ri.sys.RevisionOf=7", otherwise
	 * rtLoadCid gives "ri.sys.Cid=…". With neither key, an error is logged and nothing is loaded.
	 */
	public void startupPelvono( HashMap<String, String> map ) throws IOException {

		String startQuery = null;
		String value = map.get( "rtLoad" );
		if ( value != null )
			startQuery = "ri.sys.RevisionOf=" + value;
		else {
			value = map.get( "rtLoadCid" );
			if ( value != null )
				startQuery = "ri.sys.Cid=" + value;
		}

		if ( startQuery != null )
			loadShortcutPelvono( startQuery );
		else
			_portal.logError( "missing app def" );
	}

	public void loadShortcutPelvono( String query ) throws IOException {
		try {
			CffReader din = getCffReaderFor( query );
			_portal.logDebug( "loading shortcut" );

			while ( true ) {
				CffItemHeader item = null;
				try {
					// item.name is the next name in the table or null at the end of the
					// table.
					item = din.getNextItemAndAttributes();
				} catch ( IOException e ) {
					e.printStackTrace();
				}
				// An IOException while reading the header leaves item null, so it ends the loop
				// just as the end of the stream does.
				if (item == null) return;
				String itemName = item.getName();
				// Headers with a null name are skipped and the next header is read.
				if ( itemName == null ) // 'end'
					; 
				else if ( itemName.equals( "INFO" ) ) {
					// nothing to do for INFO
				} else
					if ( itemName.equals( "ACTIONS" ) ) {
					// A null handler value makes equalsIgnoreCase throw NullPointerException,
					// which the outer catch turns into a printed end of the loop.
					String handlerName = item.getAttributes().getValFor( "handler" );
					if ( handlerName.equalsIgnoreCase( "RtBootLoader" ) ) {
						try {
							// loadPackages consumes the ACTIONS body from this same reader, so the
							// loop then continues with the next header; its IOException is printed
							// and the loop still goes on.
							loadPackages( din );
						} catch ( IOException e ) {
							e.printStackTrace();
						}
					}
				} else if ( itemName.equals( "CHECKSUM" ) ) {
					doChecksum( din );
				}
			}
		} catch ( Throwable e ) {
			// Runtime errors from nested package loading, such as a bad varCnt number, end up here
			// and are printed, so the declared IOException never escapes this method.
			System.out
					.println(
							"Terminated PelvonoLoader.loadShortcutPelvono() read loop with error: "
									+ e );
			e.printStackTrace();
		}
	}

	/**
	 * Dispatches each record by omapName until the reader returns null. A "package" record's
	 * "attributes" value is used as a query, and that package is fully loaded before the next
	 * record is read; "jar" records are only announced. A record without omapName throws
	 * NullPointerException.
	 */
	private void loadPackages( CffReader din ) throws IOException {
		HashMap<String, String> map;
		for ( ; ; ) {
			map = din.readMultiLineAsMap();

			if ( map == null ) {
				return;
			}

			if ( map.get( "omapName" ).equalsIgnoreCase( "package" ) ) {
				String anRid = map.get( "attributes" );
				String title = map.get( "title" );
				_portal.logDebug( "fetching package " + title + "..." );
				loadFrom( getCffReaderFor( anRid ) );
				_portal.logDebug( "package loaded " + title + "..." );
			}

			if ( map.get( "omapName" ).equalsIgnoreCase( "jar" ) ) {
				String anCid = map.get( "cid" );
				String title = map.get( "title" );
				System.out.println( "Pelvono jar loading " + title + "..." );
			}
		}

	}

	/**
	 * Each record defines one class. The structure word keeps varCnt in bits 16 and up and one
	 * type flag in the low bits: varCnt "3" with type "indexed" gives (3 << 16) | 2 = 196610.
	 */
	private void readCffClassEntry( CffReader din ) {
		HashMap<String, String> aCol;
		for ( ; ; ) {
			aCol = din.readMultiLineAsMap();
			if ( aCol == null ) return;
			// read the cff class entries
			String newSuper = aCol.get( "super" );
			RtObject newSuperRt = null;
			if ( newSuper != null ) {
				// A missing superclass is only reported; newSuperRt then holds _nil and is still
				// stored as the superclass below.
				newSuperRt = RtObject.getGlobal( new RtObject( newSuper ).asSymbol() );
					if (newSuperRt == RtFixedObjects._nil )
						System.out.println( "missing super class named " + newSuper );
				
			}

			String cnString = aCol.get( "class" );

			RtObject newClassName = new RtObject( cnString ).asSymbol();

			// get the instance variables
			RtObject iv;
			int newStructure = 0;
			String tmpString = null;

			// Classes with no instance variable names get an empty array.
			iv = RtObject.createNewArray( 0 );

			// set the instance variables
			tmpString = aCol.get( "instanceVariableNames" );
			if ( tmpString != null ) {
				String[] tIv = tmpString.split( ";" );
				// Array slots are 1-based, hence i + 1.
				iv = RtObject.createNewArray( tIv.length );
				for ( int i = 0; i < tIv.length; i++ )
					iv.instVarAtPut( i + 1, new RtObject( tIv[i] ) );
			}

			// check stuff for structure
			tmpString = aCol.get( "varCnt" );
			if ( tmpString != null ) {
				// A non-numeric varCnt throws NumberFormatException, which loadFrom does not
				// catch.
				newStructure = new Integer( tmpString ).intValue() << 16;
			}

			// Class variable dictionary: tally 0 in slot 1 and an 8-slot table in slot 2; slot 3
			// is not set here.
			RtObject cv = RtObject.createNewInstance( 3 );
			cv.instVarAtPut( 1, new RtObject( 0L ) ); // tally
			cv.instVarAtPut( 2, RtObject.createNewArray( 8 ) ); // table
			cv.classField( RtFixedObjects.RtDictionaryCf );

			// set the class variables
			tmpString = aCol.get( "classVariableNames" );
			if ( tmpString != null ) {
				String[] tCv = tmpString.split( ";" );
				for ( int i = 0; i < tCv.length; i++ ) {
					// Each class variable becomes an Association with the symbol key in slot 2 and
					// _nil in slot 1, stored in cv under that key.
					RtObject assoc = RtObject.createNewInstance( 2 );
					assoc.classField( RtFixedObjects.associationCf );
					assoc.instVarAtPut( 2, new RtObject( tCv[i] ).asSymbol() );
					assoc.instVarAtPut( 1, RtFixedObjects._nil );
					MiscPrims.primIdentityDictAtPut(cv, assoc.instVarAt( 2 ), assoc );
				}
			}

			// check stuff for structure
			String type = aCol.get( "type" );
			// Only one flag is applied; an unknown type leaves just the varCnt bits.
			if ( type != null ) {
				if ( type.equals( "bytes" ) ) {
					newStructure |= 4; // bytes
				} else if ( type.equals( "indexed" ) ) {
					newStructure |= 2; // indexed
				} else if ( type.equals( "integer" ) ) {
					newStructure |= 1; // integer
				} else if ( type.equals( "float" ) ) {
					newStructure |= 8; // float
				} else if ( type.equals( "java" ) ) {
					newStructure |= 16; // java
				} else if ( type.equals( "floatArray" ) ) {
					newStructure |= 32; // array
				}
			}

			// If the class already exists as a global, the whole record is discarded, including
			// its super, variables and structure.
			RtObject newClass = RtObject.getGlobal( newClassName );
			// if the class already exists, we do not want to keep recreating it...

			if ( newClass == RtFixedObjects._nil ) {
				// Class slots: 1 super array, 2 instance lookup, 3 structure, 4 name, 5
				// methodLookup, 6 subclasses, 7 instance variable names, 8 class variables, 9
				// substances.
				newClass = RtObject.createNewInstance( 9 );
				newClass.instVarAtPut( 3, new RtObject( newStructure ) ); // structure
				newClass.instVarAtPut( 4, newClassName ); // name
				newClass.instVarAtPut( 5, RtFixedObjects._nil ); // methodLookup
				newClass.instVarAtPut( 6, RtObject.createNewArray( 0 ) ); // subClasses
				newClass.instVarAtPut( 7, iv ); // instVarNames
				newClass.instVarAtPut( 8, cv ); // classVarNames
				newClass.instVarAtPut( 9, RtFixedObjects._nil ); // substances

				// meta class
				RtObject newMetaClass = RtObject.createNewInstance( 1 );
				// The meta class has one slot, pointing back to its class.
				newMetaClass.classField( RtFixedObjects.RtMetaClassCf ); // base methods
				newMetaClass.instVarAtPut( 1, newClass ); // instance class

				// set up the meta class...
				// if there is a super class do a bits of work
				if ( newSuper != null ) {
					// The superclass is wrapped in a one-element array; without a super, slot 1 is
					// not set and the subclass and inheritance steps below are skipped.
					RtObject tSuperArray = RtObject.createNewArray( 1 );
					tSuperArray.instVarAtPut( 1, newSuperRt );
					newClass.instVarAtPut( 1, tSuperArray );
				}

				//
				// set up method dictionaries
				//
				RtObject tmp = RtObject.createNewInstance( 5 );
				// For these core classes, the lookup object already held by RtFixedObjects becomes
				// the instance lookup instead of the fresh one, and its tally, table and class are
				// overwritten below.
				if ( cnString.equals( "RtClass" ) ) tmp = RtFixedObjects.RtClassCf;
				if ( cnString.equals( "Array" ) ) tmp = RtFixedObjects.arrayCf;
				if ( cnString.equals( "Integer" ) ) tmp = RtFixedObjects.integerCf;
				if ( cnString.equals( "Symbol" ) ) tmp = RtFixedObjects.symbolCf;
				if ( cnString.equals( "String" ) ) tmp = RtFixedObjects.stringCf;
				if ( cnString.equals( "RtDictionary" ) ) tmp = RtFixedObjects.RtDictionaryCf;
				if ( cnString.equals( "RtMethodLookup" ) ) tmp = RtFixedObjects.RtMethodLookupCf;
				if ( cnString.equals( "RtMetaClass" ) ) tmp = RtFixedObjects.RtMetaClassCf;
				if ( cnString.equals( "Association" ) ) tmp = RtFixedObjects.associationCf;
				tmp.classField( RtFixedObjects.RtMethodLookupCf ); // base methods
				tmp.instVarAtPut( 1, new RtObject( 0L ) ); // tally
				tmp.instVarAtPut( 2, RtObject.createNewArray( 32 ) ); // table
				tmp.instVarAtPut( 3, newClass ); // cls

				newClass.instVarAtPut( 2, tmp ); // set instance methods

				// Class-side lookup with a 16-slot table, owned by the meta class; installed as
				// the class's class field, so class methods are found through classField().
				tmp = RtObject.createNewInstance( 5 );
				tmp.classField( RtFixedObjects.RtMethodLookupCf ); // base methods
				tmp.instVarAtPut( 1, new RtObject( 0L ) ); // tally
				tmp.instVarAtPut( 2, RtObject.createNewArray( 16 ) ); // table
				tmp.instVarAtPut( 3, newMetaClass ); // cls

				newClass.classField( tmp );

				//
				// resolve subClasses
				//
				if ( newSuper != null ) // prim appendObjectToSubClasses
					ObjectPrims.primAppendObjectToArray(
							newClass.instVarAt( 1 ).instVarAt( 1 ).instVarAt( 6 ), newClass );

				//
				// resolve class side table entries - inherit from super
				//
				if ( newSuper != null ) {

					// resolve instance side table entries - inherit from super
					newClass.instVarAt( 2 ).instVarAtPut(
							4,
							newClass.instVarAt( 1 )
									.instVarAt( 1 ).instVarAt( 2 ) );
					// Slots 4 and 5 of the instance lookup both point to the superclass's instance
					// lookup; the next two statements do the same for the class-side lookups.
					newClass.instVarAt( 2 ).instVarAtPut(
							5,
							newClass.instVarAt( 1 )
									.instVarAt( 1 ).instVarAt( 2 ) );
					newClass.classField()
							.instVarAtPut(
									4,
									newClass.instVarAt( 1 ).instVarAt( 1 )
											.classField() );
					newClass.classField()
							.instVarAtPut(
									5,
									newClass.instVarAt( 1 ).instVarAt( 1 )
											.classField() );
				}
				//
				// add newClass to the globals at the end of creation
				RtObject.putGlobal( newClassName, newClass );
			} // if newClass nil

		}
	}

	/**
	 * The loop ends only when a header read returns null or throws IOException, which is printed;
	 * runtime errors pass to the caller.
	 */
	public void loadFrom( CffReader din ) {
		if ( din == null ) return;
		try {
			Boolean done = null;
			do {
				CffItemHeader item = din.getNextItemAndAttributes();
				if ( item == null ) return;

				String itemName = item.getName();
				if ( itemName == null )
					; // 'end'
				else if ( itemName.equals( "INFO" ) ) {
					// Constructing CffInfo consumes the INFO section; a "V2" parser value is only
					// reported.
					CffInfo info = new CffInfo( din );
					if ( "V2".equals( info.getAsString( "parser" ) ) ) {
						System.out.println( "parse v2" );
					}
				} else if ( itemName.equals( "CLASSES" ) ) {
					readCffClassEntry( din );
				} else if ( itemName.equals( "METHODS" ) ) {

					// Base-class initialization must run before the first methods are installed,
					// and by then the classes from this and earlier packages already exist.
					if ( initBaseClasses ) {
						initBaseClasses = false;
						RtFixedObjects.initializeBaseClasses();

					}

					readCffMethodsEntry( din );
				} else if ( itemName.equals( "CHECKSUM" ) ) doChecksum( din );
			} while ( done != Boolean.TRUE );
		} catch ( IOException e ) {
			System.out.println( "Terminated RtPackageLoader read loop with error: " + e );
		}
	}

	/**
	 * Builds one 9-slot compiled method per record and stores it under its selector symbol in the
	 * lookup of the named class.
	 */
	private void readCffMethodsEntry( CffReader din ) {
		HashMap<String, String> aCol;

		for ( ; ; ) {
			// returns null on end
			aCol = din.readMultiLineAsMap();
			if ( aCol == null ) return;

			// construct the compiled method instance
			String type = aCol.get( "omapName" );

			String className = aCol.get( "class" );

			String methodName = CffReader.unmapChars( aCol.get( "selector" ) );

			String bytecodes = aCol.get( "pbc" );

			RtObject cm = RtObject.createNewInstance( 9 );
			cm.classField( RtFixedObjects.RtCompiledMethodCf );

			if ( bytecodes != null ) {
				cm.instVarAtPut( 1, // pbc
						RtObject.createByteArrayFromString( bytecodes ) );

				// compute infoByte
				int info = cm.instVarAt( 1 ).objBodyBytes()[1];
				cm.instVarAtPut( 7, new RtObject( info ) ); // opb
			}
			// now deal with the other instVars
			// 3: source
			// 4: cls
			// 5: selector
			// 6: literals
			// 7: opb
			// 8: drbg deubgger
			// 9: substance array
			cm.instVarAtPut( 3, RtFixedObjects._nil );
			cm.instVarAtPut( 5, new RtObject( methodName ).asSymbol() );

			// A missing or unknown type only prints a message; the method is dropped and the next
			// record is read.
			if ( type == null ) issueError( "No type for class [" + className + "] selector ["
					+ methodName + "]", din );

			else

				if ( type.equalsIgnoreCase( "instance" ) ) {
				// Instance methods go into slot 2, the instance lookup, of the global class.
				cm.instVarAtPut( 4, RtObject.getGlobal( new RtObject( className ).asSymbol() ) );
				MiscPrims.primIdentityDictAtPut(cm.instVarAt( 4 ).instVarAt( 2 ), cm.instVarAt( 5 ), cm );

			} else if ( type.equalsIgnoreCase( "class" ) ) {
						// Class methods go into the class field of slot 1 of the object that
						// primObjectClass returns; for a meta class built in readCffClassEntry,
						// slot 1 is the class and its class field is the class-side lookup.
						cm.instVarAtPut( 4, ObjectPrims.primObjectClass(
								RtObject.getGlobal( new RtObject( className ).asSymbol() ) ) );
						MiscPrims.primIdentityDictAtPut(cm.instVarAt( 4 ).instVarAt( 1 ).classField(),
								cm.instVarAt( 5 ), cm );

					} else // not class or instance
						issueError( "Unrecognized type [" + type + "] for class [" + className
								+ "] selector [" + methodName + "]", din );
		}
	}

	/**
	 * Reads records until null and, like loadPackages, announces "launch" records by title; a
	 * record without omapName throws NullPointerException.
	 */
	private void launchApplications( CffReader din ) throws IOException {
		HashMap<String, String> map;
		for ( ; ; ) {
			map = din.readMultiLineAsMap();

			if ( map == null ) return;

			if ( map.get( "omapName" ).equalsIgnoreCase( "launch" ) ) {
				String anCid = map.get( "cid" );
				String title = map.get( "title" );
				System.out.println( "Launching App " + title + "..." );
			}
		}

	}

	/**
	 * Only prints the message; the caller carries on.
	 */
	private void issueError( String msg, CffReader din ) {
		System.out.println( msg );
	}

	/**
	 * exit Pelvono
	 */
	public static void exit( String ridString ) {

		// Looks up the class-side "exit:" method of the RtSystem global and invokes it with the
		// rid first and the class second; invokeExact needs the handle type to be exactly
		// (RtObject, RtObject)RtObject. If the lookup fails, mh stays null and the invocation's
		// exception goes to the second catch, which also queues it to the console.
		RtObject name = new RtObject( "RtSystem" ).asSymbol();
		RtObject rid = new RtObject( ridString );
		RtObject cls = RtObject.getGlobal( name );
		MethodHandle mh = null;
		try {
			mh = cls.lookupSelf( (new RtObject( "exit:" )).asSymbol() );
		} catch ( Throwable e1 ) {
			e1.printStackTrace();
		}
		try {
			RtObject object = (RtObject)mh.invokeExact( rid, cls );
		} catch ( Throwable e ) {
			e.printStackTrace();
			RtDebugger.queueErrorToConsole("error with exit with RID", e);
		}
	}
}
