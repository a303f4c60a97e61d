/*
 * Holds one block's bytes with its position and trailer flag, plus a copy taken at construction
 * that setByte does not change.
 */
package com.obrolio.android.ndef.mifare;

public class DataBlock {
	protected byte[] data;
	protected int index;
	protected boolean trailer;
	
	protected byte[] backup;
	
	public  DataBlock(int index, byte[] data, boolean trailer){
		this.index = index;
		this.data = data;
		this.trailer = trailer;
		this.backup = new byte[data.length];
		this.backup = data.clone();	    
	}
	
	public byte[] getData()
	{
		return this.data;
	}
	
	public void setByte(int index, byte value) {
		data[index] = value;
	}
}
