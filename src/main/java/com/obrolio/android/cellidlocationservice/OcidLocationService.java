/*
 * Collects the serving cell and neighbouring GSM and LTE cells from telephony and hands each
 * snapshot to ServiceBase as a CellInfoList result. onStart gets the TelephonyManager and
 * registers a listener that keeps the latest signal strength in a shared field. It also schedules
 * the first poll on a Handler two seconds later. Each poll builds a list with the serving cell
 * first and its neighbours after it, then dispatches it, and in continuous mode queues another
 * poll five seconds later. onStop cancels any queued poll and clears the telephony state, so
 * onStart must run before polls or onStop. Static helpers turn "cid;lac;signal" text into lists
 * and score two lists by how much their shared cells' signals differ.
 */
package com.obrolio.android.cellidlocationservice;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import com.obrolio.android.service.base.ServiceBase;
import com.obrolio.android.service.base.ServiceResult;
import com.obrolio.android.service.logging.ServiceLogger;

import java.util.List;

public class OcidLocationService extends ServiceBase {
    private Context context;
    private ServiceLogger logger;
    /**
     * Null before onStart and after onStop; each poll reads the cell location, operator and
     * neighbour cells from it.
     */
    TelephonyManager telephony;
    /**
     * On each poll at most one of this and cdmaLocation is non-null, matching the type of the
     * latest reported cell location.
     */
    GsmCellLocation gsmLocation;
    CdmaCellLocation cdmaLocation;
    /**
     * Checked only when a poll finishes, so once a poll ends with this false, setting it true
     * later queues nothing until onStart runs again.
     */
    private boolean continuousMode = false;
    /**
     * Written by the signal listener and copied into the serving-cell entry; it stays 0 until the
     * first callback arrives.
     */
    int signalStrength = 0;
    PollHandler pollHandler;

    public OcidLocationService(Context remoteContext, String intentID) {
        super(remoteContext, intentID);
        this.context = remoteContext;
        this.logger = new ServiceLogger(remoteContext);
        this.logger.initialize();
        log(4, "OCIDLocationService", "service initialized!");
    }

    @Override // com.obrolio.android.service.base.ServiceBase
    public void onStart() {
        log(4, "OCIDLocationService", "service started!");
        this.telephony = (TelephonyManager) this.context.getSystemService("phone");
        // The cell location is read here and read again on every poll.
        if (this.telephony.getCellLocation() instanceof GsmCellLocation) {
            this.gsmLocation = (GsmCellLocation) this.telephony.getCellLocation();
        } else if (this.telephony.getCellLocation() instanceof CdmaCellLocation) {
            this.cdmaLocation = (CdmaCellLocation) this.telephony.getCellLocation();
        }
        SignalStrengthListener signalStrengthListener = new SignalStrengthListener();
        // Registers the listener so that signalStrength follows strength updates from here on.
        this.telephony.listen(signalStrengthListener, 256);
        this.pollHandler = new PollHandler();
        // The first poll runs after two seconds; later polls are queued by the handler itself only
        // in continuous mode.
        this.pollHandler.scheduleNext(2000L);
    }

    @Override // com.obrolio.android.service.base.ServiceBase
    public void onStop() {
        log(4, "OCIDLocationService", "service stopped!");
        // Drops a queued poll so none runs after the fields below are cleared.
        this.pollHandler.removeMessages(0);
        this.pollHandler = null;
        this.telephony = null;
        this.gsmLocation = null;
        this.cdmaLocation = null;
    }

    public void setContinuousMode(boolean continuousMode) {
        log(4, "OCIDLocationService", "ContinuousMode = " + continuousMode);
        this.continuousMode = continuousMode;
    }

    public void log(int status, String title, String message) {
        // The local copy is tested, so with a null logger the message is dropped.
        ServiceLogger serviceLogger = this.logger;
        if (serviceLogger != null) {
            serviceLogger.log(status, title, message);
        }
    }

    // Sums the signal differences of cells present in both lists; Integer.MAX_VALUE if none are shared.
    public static int signalDistance(CellInfoList one, CellInfoList two) {
        // Cells are matched by cid only, and lac is ignored; every matching pair adds to the
        // score, so a repeated cid counts more than once. Example: one holds cid 5 at 10 and cid 7
        // at 3, two holds cid 5 at 14, giving 4; an empty list on either side gives
        // Integer.MAX_VALUE.
        boolean common = false;
        int score = 0;
        for (CellEntry first : one) {
            for (CellEntry second : two) {
                if (first.cid == second.cid) {
                    score += Math.abs(first.signal - second.signal);
                    common = true;
                }
            }
        }
        if (common) {
            return score;
        }
        return Integer.MAX_VALUE;
    }

    // Parses lines of "cid;lac;signal"; stops at the first malformed line.
    public static CellInfoList parseCellList(String cellString) {
        CellInfoList cellList = new CellInfoList();
        // split drops trailing empty strings, so a final newline adds no entry. An empty input
        // yields one empty line whose parse fails, leaving the list empty. Example:
        // "5;12;20\n7;12;x" yields one entry, cid 5.
        String[] arr = cellString.split("\n");
        try {
            for (String str : arr) {
                // Fields after the third are ignored; fewer than three throw and end parsing, as a
                // bad number does.
                String[] pair = str.split(";");
                int cid = Integer.parseInt(pair[0]);
                int lac = Integer.parseInt(pair[1]);
                int signal = Integer.parseInt(pair[2]);
                CellEntry entry = new CellEntry();
                entry.cid = cid;
                entry.lac = lac;
                entry.signal = signal;
                cellList.add(entry);
            }
        } catch (Exception e) {
            Log.e("OCIDLocationService", e.getMessage(), e);
        }
        return cellList;
    }

    public boolean fireStartCallbacks() {
        TelephonyManager man = (TelephonyManager) this.context.getSystemService("phone");
        // Returns false only for an empty operator string; a null or any non-empty operator gives
        // true.
        if (man.getNetworkOperator() == null || !man.getNetworkOperator().equals("")) {
            return true;
        }
        return false;
    }

    /**
     * Each message 0 runs one poll.
     */
    class PollHandler extends Handler {
        PollHandler() {
        }

        @Override // android.os.Handler
        public void handleMessage(Message msg) {
            List<CellInfo> cellinfo;
            try {
                CellInfoList cellList = new CellInfoList();
                // Both location fields are reassigned on every poll, so a type that no longer
                // matches is cleared to null.
                Object location = OcidLocationService.this.telephony.getCellLocation();
                OcidLocationService.this.gsmLocation = location instanceof GsmCellLocation ? (GsmCellLocation) location : null;
                OcidLocationService.this.cdmaLocation = location instanceof CdmaCellLocation ? (CdmaCellLocation) location : null;
                String operator = OcidLocationService.this.telephony.getNetworkOperator();
                // An operator shorter than three characters throws here, so the catch below skips
                // this poll's dispatch.
                String mcc = operator.substring(0, 3);
                String mnc = operator.substring(3);
                // Both stay 0 when neither GSM nor CDMA location is available.
                int cell = 0;
                int area = 0;
                if (OcidLocationService.this.gsmLocation != null) {
                    cell = OcidLocationService.this.gsmLocation.getCid();
                    area = OcidLocationService.this.gsmLocation.getLac();
                } else if (OcidLocationService.this.cdmaLocation != null) {
                    cell = OcidLocationService.this.cdmaLocation.getBaseStationId();
                    area = OcidLocationService.this.cdmaLocation.getNetworkId();
                }
                // The serving cell is added first, even when its cid and lac are 0, so index 0 of
                // each dispatched list is the serving cell.
                CellEntry current = new CellEntry();
                current.cid = cell;
                current.lac = area;
                current.signal = OcidLocationService.this.signalStrength;
                cellList.add(current);
                // Only GSM and LTE neighbours are kept, and other CellInfo types are skipped. Both
                // types store the ASU level as signal, while the serving entry uses the listener's
                // value.
                if ((cellinfo = OcidLocationService.this.telephony.getAllCellInfo()) != null && cellinfo.size() > 0) {
                    for (CellInfo info : cellinfo) {
                        if (info instanceof CellInfoGsm) {
                            CellIdentityGsm id_gsm = ((CellInfoGsm) info).getCellIdentity();
                            CellSignalStrengthGsm signal_gsm = ((CellInfoGsm) info).getCellSignalStrength();
                            // 0, 65535 and Integer.MAX_VALUE are excluded as unset IDs, and the
                            // serving cell is skipped so it is not listed twice.
                            if (id_gsm.getCid() != 0 && id_gsm.getCid() != 65535 && id_gsm.getCid() != Integer.MAX_VALUE && id_gsm.getCid() != current.cid) {
                                CellEntry entry = new CellEntry();
                                entry.cid = id_gsm.getCid();
                                entry.lac = id_gsm.getLac();
                                entry.signal = signal_gsm.getAsuLevel();
                                cellList.add(entry);
                            }
                        } else if (info instanceof CellInfoLte) {
                            CellIdentityLte id_lte = ((CellInfoLte) info).getCellIdentity();
                            CellSignalStrengthLte signal_lte = ((CellInfoLte) info).getCellSignalStrength();
                            // The same filter as the GSM branch; Ci and Tac fill cid and lac.
                            if (id_lte.getCi() != 0 && id_lte.getCi() != 65535 && id_lte.getCi() != Integer.MAX_VALUE && id_lte.getCi() != current.cid) {
                                CellEntry entry2 = new CellEntry();
                                entry2.cid = id_lte.getCi();
                                entry2.lac = id_lte.getTac();
                                entry2.signal = signal_lte.getAsuLevel();
                                cellList.add(entry2);
                            }
                        }
                    }
                }
                // Reached only when nothing above threw; an exception anywhere in the poll means
                // no result for this cycle.
                ServiceResult result = new ServiceResult(cellList);
                OcidLocationService.this.dispatchResult(result);
            } catch (Exception e) {
            }
            // Runs whether or not the poll threw, so continuous polling carries on past failed
            // cycles.
            if (OcidLocationService.this.continuousMode) {
                scheduleNext(5000L);
            }
        }

        public void scheduleNext(long delayMillis) {
            // Clearing first keeps onStart and rescheduled polls from stacking two pending
            // messages.
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMillis);
        }
    }

    private class SignalStrengthListener extends PhoneStateListener {
        private SignalStrengthListener() {
        }

        @Override // android.telephony.PhoneStateListener
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            // Only the GSM strength is kept, and it becomes the signal of the serving-cell entry
            // at the next poll.
            OcidLocationService.this.signalStrength = signalStrength.getGsmSignalStrength();
        }
    }
}
