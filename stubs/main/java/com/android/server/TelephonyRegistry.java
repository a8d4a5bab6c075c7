// Stand-in for system_server's TelephonyRegistry: it keeps the cell info that it is notified of.
package com.android.server;

import android.telephony.CellInfo;

import java.util.List;

public class TelephonyRegistry {

    private List<CellInfo> mCellInfo;

    public void notifyCellInfo(List<CellInfo> cellInfo) {
        mCellInfo = cellInfo;
    }
}
