/*
 * Replaces Robolectric's IsoDep with a version that keeps the Tag given to the constructor. Each
 * time data is sent, it looks that Tag up through PassportChip.of again, so the chip is matched at
 * the moment of sending rather than when the IsoDep was created.
 */
package com.drabelio.nfc;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.IOException;

import passportchip.PassportChip;

/**
 * IsoDep of a tag that a passport chip stand-in presented: each APDU goes to that chip, as the NFC
 * service would carry it. A tag of no chip answers as Robolectric's IsoDep does. Registered in
 * robolectric.properties.
 */
@Implements(IsoDep.class)
public class ChipIsoDepShadow extends ShadowIsoDep {

    /**
     * Set by the shadowed constructor; the only state this shadow adds to its parent.
     */
    private Tag tag;

    @Implementation
    @Override
    protected void __constructor__(Tag tag) {
        this.tag = tag;
    }

    @Implementation
    @Override
    protected byte[] transceive(byte[] data) throws IOException {
        // Looked up on every call rather than cached at construction.
        PassportChip chip = PassportChip.of(tag);
        return chip == null ? super.transceive(data) : chip.transceive(data);
    }
}
