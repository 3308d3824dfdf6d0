/*
 * Carries every state through one method; only code 3 comes with a map, and NfcReadTask passes
 * null with all the others.
 */
package com.drabelio.builder.reader;

import java.util.HashMap;

/**
 * Hears the state of a chip read: 1 waiting for the chip again, 2 reading, 3 read (with the card
 * info), 2002 access denied and 2003 read error. It may be called off the main thread.
 */
public interface ReadCallback {

    void onResult(int resultCode, HashMap cardInfo);
}
