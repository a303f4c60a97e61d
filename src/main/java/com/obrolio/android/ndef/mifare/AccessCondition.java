/*
 * Maps the four per-area access rules of a sector to a 3-bit BitSet and back through a static
 * table of eight entries built on first use. applyBits, used by AccessBitsDecoder, copies the
 * rules whose table bits equal the given BitSet, getBits finds the bits for the current rules, and
 * toString prints them. Both lookups call buildTable first, so the table exists before either
 * scans it.
 */
package com.obrolio.android.ndef.mifare;

import java.util.BitSet;
import java.util.HashMap;

public class AccessCondition {
	public static enum AccessRule
	{
		Never,
		KeyA,
		KeyB,
		KeyAOrB
	}

	/**
	 * Public and freely assigned; getBits returns null for any mix of rules that is not in the
	 * table.
	 */
	public AccessRule blockAccess0;
	public AccessRule blockAccess1;
	public AccessRule blockAccess2;
	public AccessRule trailerAccess;
	
	/**
	 * Shared by all instances and filled once; keys are AccessCondition objects compared with
	 * equals, and the values are eight distinct bit patterns for 0 to 7.
	 */
	private static HashMap<AccessCondition, BitSet> ACCESS_TABLE;
	
	/**
	 * The defaults equal the table entry for 000.
	 */
	public AccessCondition()
	{
		blockAccess0 = AccessRule.KeyAOrB;
		blockAccess1 = AccessRule.KeyAOrB;
		blockAccess2 = AccessRule.KeyAOrB;
		trailerAccess = AccessRule.KeyAOrB;
	}
	
	public boolean equals(Object object)
	{
		// The fields are enums, so == compares them by identity.
		AccessCondition other = (AccessCondition)object;
		if (other == null) {
			return false;
		}
		if (other.blockAccess0 == this.blockAccess0 &&
				other.blockAccess1 == this.blockAccess1 &&
				other.blockAccess2 == this.blockAccess2 &&
				other.trailerAccess == this.trailerAccess)
			return true;
		return false;
	}
	
	public String toString()
	{
		// The defaults print "{}", and the rules for 010 print "{1}".
		BitSet bits = this.getBits();
		if (bits == null)
			return "Invalid";
		return bits.toString();
	}

	private void buildTable()
	{
		// Checked on every lookup, so later calls reuse the table.
		if (ACCESS_TABLE != null)
			return;
		
		ACCESS_TABLE = new HashMap<AccessCondition, BitSet>();
		
		AccessCondition condition = new AccessCondition();
		condition.blockAccess0 = AccessRule.KeyAOrB;
		condition.blockAccess1 = AccessRule.KeyAOrB;
		condition.blockAccess2 = AccessRule.KeyAOrB;
		condition.trailerAccess = AccessRule.KeyAOrB;
		ACCESS_TABLE.put(condition, BitSetUtil.toBitSet(0x00)); //000
		
		condition = new AccessCondition();
		condition.blockAccess0 = AccessRule.KeyAOrB;
		condition.blockAccess1 = AccessRule.Never;
		condition.blockAccess2 = AccessRule.Never;
		condition.trailerAccess = AccessRule.Never;
		ACCESS_TABLE.put(condition, BitSetUtil.toBitSet(0x02)); //010
		
		condition = new AccessCondition();
		condition.blockAccess0 = AccessRule.KeyAOrB;
		condition.blockAccess1 = AccessRule.KeyB;
		condition.blockAccess2 = AccessRule.Never;
		condition.trailerAccess = AccessRule.Never;
		ACCESS_TABLE.put(condition, BitSetUtil.toBitSet(0x04)); //100
		
		condition = new AccessCondition();
		condition.blockAccess0 = AccessRule.KeyAOrB;
		condition.blockAccess1 = AccessRule.KeyB;
		condition.blockAccess2 = AccessRule.KeyB;
		condition.trailerAccess = AccessRule.KeyAOrB;
		ACCESS_TABLE.put(condition, BitSetUtil.toBitSet(0x06)); //110
		
		condition = new AccessCondition();
		condition.blockAccess0 = AccessRule.KeyAOrB;
		condition.blockAccess1 = AccessRule.Never;
		condition.blockAccess2 = AccessRule.Never;
		condition.trailerAccess = AccessRule.KeyAOrB;
		ACCESS_TABLE.put(condition, BitSetUtil.toBitSet(0x01)); //001
		

		condition = new AccessCondition();
		condition.blockAccess0 = AccessRule.KeyB;
		condition.blockAccess1 = AccessRule.KeyB;
		condition.blockAccess2 = AccessRule.Never;
		condition.trailerAccess = AccessRule.Never;
		ACCESS_TABLE.put(condition, BitSetUtil.toBitSet(0x03)); //011
		
		condition = new AccessCondition();
		condition.blockAccess0 = AccessRule.KeyB;
		condition.blockAccess1 = AccessRule.Never;
		condition.blockAccess2 = AccessRule.Never;
		condition.trailerAccess = AccessRule.Never;
		ACCESS_TABLE.put(condition, BitSetUtil.toBitSet(0x05)); //101
		
		condition = new AccessCondition();
		condition.blockAccess0 = AccessRule.Never;
		condition.blockAccess1 = AccessRule.Never;
		condition.blockAccess2 = AccessRule.Never;
		condition.trailerAccess = AccessRule.Never;
		ACCESS_TABLE.put(condition, BitSetUtil.toBitSet(0x07)); //111
	}

	/**
	 * For a combination not in the table, it returns null.
	 */
	public BitSet getBits()
	{
		buildTable();
		
		// reverse lookup
		for (AccessCondition key: ACCESS_TABLE.keySet()) {
			if (key.equals(this)) {
				return ACCESS_TABLE.get(key);
			}
		}
		
		// not found
		
		return null;
	}
	
	public void copyFrom(AccessCondition areas) {
		this.blockAccess0 = areas.blockAccess0;
		this.blockAccess1 = areas.blockAccess1;
		this.blockAccess2 = areas.blockAccess2;
		this.trailerAccess = areas.trailerAccess;
	}

	/**
	 * Returns false and leaves the fields unchanged when no entry has the given bits; bits set
	 * above position 2 never match. Example: {1} from 0x02 sets KeyAOrB, Never, Never, Never.
	 */
	public boolean applyBits(BitSet bits)  {
		buildTable();
		
		// reverse lookup
		for (AccessCondition areas: ACCESS_TABLE.keySet()) {
			if (ACCESS_TABLE.get(areas).equals(bits)) {
				this.copyFrom(areas);
				return true;
			}
		}

		return false;
	}
}
