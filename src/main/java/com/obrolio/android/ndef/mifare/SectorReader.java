/*
 * Authenticates a sector and reads its blocks; MifareSector uses it and MifareTagReader implements
 * it.
 */
package com.obrolio.android.ndef.mifare;

import com.obrolio.android.ndef.mifare.exception.AuthException;
import com.obrolio.android.ndef.mifare.exception.ReadException;

public interface SectorReader {
	/**
	 * MifareTagReader returns false for KeyDefaultF.
	 */
	public static enum KeyType {KeyA, KeyB, KeyDefaultF};
	
	public boolean authenticate(int sector, KeyType keyType) throws AuthException;
	public byte[] readBlock(int sector, int block) throws ReadException; 
		
}
