package com.galtator.frameworkplugin.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.UserHandle;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void cellInfoFactoryBuildsLteAndGsmCells() {
        CellIdentityLte lte = ((CellInfoLte) new CellInfoFactory.CellInfoLteFactory()
                .createCellInfo(460, 11, 12345, 6789, 100)).getCellIdentity();
        assertEquals(460, lte.getMcc());
        assertEquals(11, lte.getMnc());
        assertEquals(12345, lte.getCi());
        assertEquals(6789, lte.getTac());
        assertEquals(100, lte.getPci());

        CellIdentityGsm gsm = ((CellInfoGsm) new CellInfoFactory.CellInfoGsmFactory()
                .createCellInfo(310, 260, 4321, 99, 0)).getCellIdentity();
        assertEquals(310, gsm.getMcc());
        assertEquals(260, gsm.getMnc());
        assertEquals(4321, gsm.getCid());
        assertEquals(99, gsm.getLac());
    }

    @Test
    public void userHandleUtilsMapsUidsAndHandles() {
        assertEquals(10, UserHandleUtils.getUserIdForUid(10 * 100000 + 10050));
        UserHandle handle = UserHandleUtils.getUserHandleForUserId(10);
        assertEquals(10, UserHandleUtils.getUserHandleId(handle));
    }

    @Test
    public void reflectUtilsReachesInheritedFieldsAndGivesNullOnFailure() {
        CellInfoLte cellInfo = (CellInfoLte) ReflectUtils.newInstance(CellInfoLte.class, null, null);
        // mRegistered is declared in CellInfo, the superclass.
        ReflectUtils.setField(CellInfoLte.class, cellInfo, "mRegistered", true);
        assertEquals(true, ReflectUtils.getField(CellInfoLte.class, cellInfo, "mRegistered"));
        assertEquals(true, cellInfo.isRegistered());
        assertNull(ReflectUtils.invokeMethod(CellInfoLte.class, cellInfo, "noSuchMethod", null, null));
    }
}
