package pelvono.lang.exception;

import pelvono.lang.object.RtObject;

/*
 *  Class : RtException
 *  A Class created with an pelvono Object name(Symbol) and value(Object)
 *  to be thrown as a parameter of a class Exception .
 */

public class RtException extends Exception{
	
	public RtObject _name;
	public RtObject _value;
	
	/**
	 * With this constructor asRtObjectArray stores null in both slots.
	 */
	public RtException(){ super(); };  // Do not even initialized values

	public RtException(RtObject name, RtObject value){
		super();
		_name = name;
		_value = value;
	};

/* 
   Allocate a new Array and updates it to contain 
   the values of the class instance variables.
   @param none
   @return RtObject instanced as an Array containing both the Name and 
   the value objects
*/
	public RtObject asRtObjectArray(){
	// Array slots are 1-based: slot 1 holds the name, slot 2 the value.
	RtObject rtn = RtObject.createNewArray(2);
	rtn.instVarAtPut(1, _name);
	rtn.instVarAtPut(2, _value);
	return rtn;   
  };
}
