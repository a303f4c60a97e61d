package com.obrolio.android.ndef.mifare;

import android.nfc.Tag;
import android.nfc.tech.MifareClassic;

import com.obrolio.android.ndef.mifare.exception.AuthException;
import com.obrolio.android.ndef.mifare.exception.ReadException;

import java.io.IOException;

/**
 * Implements SectorReader over Android's MifareClassic; connect must succeed before authenticate
 * or readBlock, because MifareClassic I/O needs an open connection.
 */
public class MifareTagReader implements SectorReader {
	private MifareClassic tag;

	public MifareTagReader(Tag t) {
		this.tag = MifareClassic.get(t);
	}

	public void connect() throws IOException {
		// An open connection is closed before connecting again.
		if (tag.isConnected()) {
			tag.close();
		}
		tag.connect();
	}

	public void close() throws IOException {
		tag.close();
	}

	@Override
	public boolean authenticate(int sector, KeyType keyType)
			throws AuthException {
		try {
			boolean result = false;

			// The three well-known keys are tried in order, and the first success stops the
			// search; KeyDefaultF matches neither branch and returns false.
			if (keyType == KeyType.KeyA) {
				// try system builtin keys for MAD, MAD with
				// NFC Forum default key and Mifare classic defaults
				result = tag.authenticateSectorWithKeyA(sector,
						MifareClassic.KEY_MIFARE_APPLICATION_DIRECTORY);
				if (!result) {
					result = tag.authenticateSectorWithKeyA(sector,
							MifareClassic.KEY_NFC_FORUM);
				}
				if (!result) {
					result = tag.authenticateSectorWithKeyA(sector,
							MifareClassic.KEY_DEFAULT);
				}
			} else if (keyType == KeyType.KeyB) {
				result = tag.authenticateSectorWithKeyB(sector,
						MifareClassic.KEY_MIFARE_APPLICATION_DIRECTORY);
				if (!result) {
					result = tag.authenticateSectorWithKeyB(sector,
							MifareClassic.KEY_NFC_FORUM);
				}
				if (!result) {
					result = tag.authenticateSectorWithKeyB(sector,
							MifareClassic.KEY_DEFAULT);
				}
			}
			return result;
		} catch (IOException ex) {
			// Only the message of the I/O error is kept.
			throw new AuthException(ex.getMessage());
		}
	}

	@Override
	public byte[] readBlock(int sector, int block) throws ReadException {
		try {
			// sectorToBlock gives the sector's first absolute block, so sector 1, block 2 reads
			// block 4 + 2 = 6.
			return tag.readBlock(tag.sectorToBlock(sector) + block);
		} catch (IOException ex) {
			throw new ReadException(ex.getMessage());
		}
	}
}
