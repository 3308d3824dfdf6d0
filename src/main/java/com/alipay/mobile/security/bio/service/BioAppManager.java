/*
 * Registry of one session's app descriptions. Every method locks the instance, so descriptions can
 * be added and read from different threads.
 */
package com.alipay.mobile.security.bio.service;

import com.alipay.mobile.security.bio.api.BioAppDescription;

import java.util.HashMap;
import java.util.Map;

/**
 * The started bio apps of a session, by tag. A screen finds its description from the tag in its
 * start intent.
 */
public class BioAppManager {

    private final Map<String, BioAppDescription> mDescriptions = new HashMap<>();

    public synchronized void addBioAppDescription(BioAppDescription description) {
        // Adding again under an existing tag replaces the earlier description. A tag that was
        // never added reads back as null.
        mDescriptions.put(description.getTag(), description);
    }

    public synchronized BioAppDescription getBioAppDescription(String tag) {
        return mDescriptions.get(tag);
    }
}
