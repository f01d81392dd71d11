/*
 * Holds a compiled block's raw method handle together with the RtObject array it captures. The
 * primCreate methods bind that array as the handle's first argument and wrap this holder as a
 * block object taking 0, 1 or 2 arguments. disconnectContext gives the block a private copy of its
 * context and rebinds the handle to that copy.
 */
package pelvono.lang.callsite;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;

import pelvono.lang.object.RtObject;

public class RtBlockMh {
	
	/**
	 * Unbound handle, kept so the handle can be rebound to a new context array.
	 */
	private MethodHandle _rawHandle;
	/**
	 * Handle with the context already inserted; callers pass only the block's own arguments.
	 */
	public MethodHandle  _handle;
	private RtObject[] _context;

	public RtBlockMh() {		
	}
	
	
	public RtObject primCreateNoArgBlock(MethodHandle raw, RtObject[] context){
		this._rawHandle=raw;
		this._context=context;
		// The array is wrapped in Object[] so insertArguments binds it as a single argument
		// instead of spreading its elements.
		this._handle=MethodHandles.insertArguments(raw, 0, new Object[]{context});
		return RtObject.createBlock(this, 0);
	}
	
	public RtObject primCreate1ArgBlock(MethodHandle raw, RtObject[] context){
		this._rawHandle=raw;
		this._context=context;
		this._handle=MethodHandles.insertArguments(this._rawHandle, 0, new Object[]{context});
		return RtObject.createBlock(this, 1);
	}
	
	public RtObject primCreate2ArgBlock(MethodHandle raw, RtObject[] context){
		this._rawHandle=raw;
		this._context=context;
		this._handle=MethodHandles.insertArguments(this._rawHandle, 0, new Object[]{context});
		return RtObject.createBlock(this, 2);
	}
	
	public void disconnectContext(RtObject block)	{	
		//make duplicate of context
		RtObject[] tmp=new RtObject[this._context.length];
		// From here on, writes to the original array no longer reach this block, and the block's
		// writes no longer reach the original.
		System.arraycopy(this._context, 0, tmp, 0, this._context.length);
		this._context=tmp;
		this._handle=MethodHandles.insertArguments(this._rawHandle, 0, new Object[]{this._context});
		// Stores this holder back as the block's body after rebinding.
		block.objBody(this);	
	}

}
