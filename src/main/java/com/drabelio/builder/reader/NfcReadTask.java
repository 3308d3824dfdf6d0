/*
 * Runs the whole chip session in doInBackground and reports only through the callback; the task's
 * own result is always null. The step variable names the phase in progress, so a failure is logged
 * with that phase and the time since start. BAC errors are caught apart from the rest so that a
 * lost connection can be told from a refused key. The finally block closes the service on every
 * path, including that early return.
 */
package com.drabelio.builder.reader;

import android.nfc.tech.IsoDep;
import android.os.AsyncTask;
import android.util.Base64;

import com.drabelio.builder.bac.BacKey;
import com.drabelio.builder.nfc.NfcEventLogger;
import com.drabelio.nfc.api.ZLZConstants;

import net.sf.scuba.smartcards.CardService;
import net.sf.scuba.smartcards.CardServiceException;

import org.jmrtd.PassportService;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.MRZInfo;
import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.jmrtd.lds.iso19794.FaceInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Reads an ICAO 9303 chip over IsoDep: basic access control with the BAC key, then DG1 (the MRZ),
 * DG2 (the face image) and the SOD. The holder's fields, the face image and the three files
 * (Base64) go into cardInfo under the ZLZConstants keys. A chip that refuses the key ends in
 * FAIL_INVALIDKEY, any other failure in FAIL_READ_ERROR, and a chip taken away before access is
 * granted sends the screen back to waiting (1).
 */
public class NfcReadTask extends AsyncTask<Void, Void, Void> {

    private final IsoDep isoDep;
    private final BacKey bacKey;
    private final NfcEventLogger reporter;
    private final ReadCallback callback;

    public NfcReadTask(IsoDep isoDep, BacKey bacKey, NfcEventLogger reporter, ReadCallback callback) {
        this.isoDep = isoDep;
        this.bacKey = bacKey;
        this.reporter = reporter;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        long start = System.currentTimeMillis();
        // The reading state goes out before the chip is touched, even if opening then fails.
        callback.onResult(2, null);
        PassportService service = null;
        String step = "open";
        try {
            CardService cardService = CardService.getInstance(isoDep);
            service = new PassportService(cardService, PassportService.NORMAL_MAX_TRANCEIVE_LENGTH,
                    PassportService.DEFAULT_MAX_BLOCKSIZE, false, false);
            service.open();
            service.sendSelectApplet(false);
            reporter.logReadingStep(step);
            step = "bac";
            try {
                service.doBAC(bacKey);
            } catch (CardServiceException e) {
                // A cancelled task neither logs nor calls back.
                if (!isCancelled()) {
                    reporter.logReadingError(step, String.valueOf(e.getMessage()), System.currentTimeMillis() - start);
                    // isConnectionLost tells a chip taken away, answered with 1, apart from a
                    // refused key.
                    callback.onResult(service.isConnectionLost(e) ? 1 : ZLZConstants.FAIL_INVALIDKEY, null);
                }
                // This return still runs the finally block, so the service is closed.
                return null;
            }
            reporter.logReadingStep(step);
            HashMap<String, String> cardInfo = new HashMap<>();
            step = "dg1";
            byte[] dg1 = readFile(service, PassportService.EF_DG1, "1");
            // A malformed DG1 throws here, and the outer catch logs it under step "dg1".
            putPersonInfo(cardInfo, new DG1File(new ByteArrayInputStream(dg1)).getMRZInfo());
            step = "dg2";
            byte[] dg2 = readFile(service, PassportService.EF_DG2, "2");
            putFaceImage(cardInfo, new DG2File(new ByteArrayInputStream(dg2)));
            step = "sod";
            // The SOD is kept only as raw bytes; nothing here parses it.
            byte[] sod = readFile(service, PassportService.EF_SOD, "SOD");
            // The stored bytes are those read from the chip, not re-encoded from the parsed
            // DG1File and DG2File. NO_WRAP keeps each Base64 string on one line.
            cardInfo.put(ZLZConstants.SECURITY_DG1, Base64.encodeToString(dg1, Base64.NO_WRAP));
            cardInfo.put(ZLZConstants.SECURITY_DG2, Base64.encodeToString(dg2, Base64.NO_WRAP));
            cardInfo.put(ZLZConstants.SECURITY_SOD, Base64.encodeToString(sod, Base64.NO_WRAP));
            if (!isCancelled()) {
                callback.onResult(3, cardInfo);
            }
        } catch (Exception e) {
            if (!isCancelled()) {
                reporter.logReadingError(step, String.valueOf(e.getMessage()), System.currentTimeMillis() - start);
                callback.onResult(ZLZConstants.FAIL_READ_ERROR, null);
            }
        } finally {
            // service stays null if getInstance or the PassportService constructor threw, so there
            // is nothing to close.
            if (service != null) {
                service.close();
            }
        }
        return null;
    }

    /**
     * Copies the whole file in 1024-byte chunks; a 15000-byte file takes 14 full reads and one of
     * 664 bytes. dgid labels the file in the timing log.
     */
    private byte[] readFile(PassportService service, short fid, String dgid) throws CardServiceException, IOException {
        long start = System.currentTimeMillis();
        InputStream in = service.getInputStream(fid, PassportService.DEFAULT_MAX_BLOCKSIZE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        byte[] data = out.toByteArray();
        reporter.logSecurityRecord(dgid, data.length, System.currentTimeMillis() - start);
        return data;
    }

    private static void putPersonInfo(HashMap<String, String> cardInfo, MRZInfo mrz) {
        String lastName = nameOf(mrz.getPrimaryIdentifier());
        String firstName = nameOf(mrz.getSecondaryIdentifier());
        cardInfo.put(ZLZConstants.DOCUMENT_NUMBER, mrz.getDocumentNumber());
        cardInfo.put(ZLZConstants.DATE_OF_BIRTH, mrz.getDateOfBirth());
        cardInfo.put(ZLZConstants.DATE_OF_EXPIRY, mrz.getDateOfExpiry());
        cardInfo.put(ZLZConstants.GENDER, String.valueOf(mrz.getGender()));
        cardInfo.put(ZLZConstants.ISSUING_STATE, mrz.getIssuingState());
        cardInfo.put(ZLZConstants.LAST_NAME, lastName);
        cardInfo.put(ZLZConstants.FIRST_NAME, firstName);
        // With no given name, firstName is empty. FULL_NAME then trims to the surname alone, while
        // NAME becomes "ABC, " with a trailing space.
        cardInfo.put(ZLZConstants.FULL_NAME, (firstName + " " + lastName).trim());
        cardInfo.put(ZLZConstants.NAME, lastName + ", " + firstName);
    }

    /**
     * MRZ names use '<' for spaces.
     */
    private static String nameOf(String mrzName) {
        // For example, "AB<<CD<" becomes "AB  CD ", trims to "AB  CD", and the run of spaces
        // collapses to "AB CD"; null gives an empty string.
        return mrzName == null ? "" : mrzName.replace('<', ' ').trim().replaceAll(" +", " ");
    }

    private static void putFaceImage(HashMap<String, String> cardInfo, DG2File dg2) throws IOException {
        for (FaceInfo faceInfo : dg2.getFaceInfos()) {
            for (FaceImageInfo imageInfo : faceInfo.getFaceImageInfos()) {
                // Only the first image of the first FaceInfo is used; the method returns after it.
                byte[] image = new byte[imageInfo.getImageLength()];
                InputStream in = imageInfo.getImageInputStream();
                int read = 0;
                // read may return fewer bytes than asked, so this repeats until all getImageLength
                // bytes are in. For 20000 bytes arriving 4096 at a time, it loops five times.
                while (read < image.length) {
                    int n = in.read(image, read, image.length - read);
                    if (n < 0) {
                        throw new IOException("face image ends early");
                    }
                    read += n;
                }
                cardInfo.put(ZLZConstants.FACE_IMAGE, Base64.encodeToString(image, Base64.NO_WRAP));
                cardInfo.put(ZLZConstants.FACE_IMAGE_MIME, imageInfo.getMimeType());
                return;
            }
        }
        // Reached only when DG2 holds no image, which the outer catch turns into FAIL_READ_ERROR
        // under step "dg2".
        throw new IOException("no face image in DG2");
    }
}
