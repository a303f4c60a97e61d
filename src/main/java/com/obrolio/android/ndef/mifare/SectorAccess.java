package com.obrolio.android.ndef.mifare;

public class SectorAccess {
	public static enum MadVersion
	{
		NoMAD, // no MAD flagged in the general purpose byte
		Version1, // MAD v1
		Version2, // MAD v2
	}

	/**
	 * Holds one entry per data block, indexes 0 to 2.
	 */
	public AccessCondition[] blockAccess; //0~2
	public TrailerAccess trailerAccess; //3

	public MadVersion madVersion; //user data bytes
	public boolean dataApplicable; //bit 6 of the general purpose byte

	/**
	 * Defaults describe a sector with no MAD and every rule at KeyAOrB.
	 */
	public SectorAccess()	{
		blockAccess = new AccessCondition[3];
		blockAccess[0] = new AccessCondition();
		blockAccess[1] = new AccessCondition();
		blockAccess[2] = new AccessCondition();
		trailerAccess = new TrailerAccess();
		madVersion = MadVersion.NoMAD;
		dataApplicable = false;
	}
}
