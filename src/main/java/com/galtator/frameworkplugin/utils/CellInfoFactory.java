/*
 * Builds GSM and LTE CellInfo objects by reflection, because their constructors and fields are not
 * public API. The cell identity comes from the arguments, while signal strength, registration and
 * timestamp are fixed values. The constructor signature is chosen by SDK level: one form on N_MR1
 * and another on all other versions. ReflectUtils logs failures instead of throwing, so a missing
 * constructor or field gives a null object or an unset field.
 */
package com.galtator.frameworkplugin.utils;

import android.os.Build;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;

public interface CellInfoFactory {
    public CellInfo createCellInfo(int mcc, int mnc, int cellId, int lac, int pci);

    class CellInfoGsmFactory implements CellInfoFactory {

        @Override
        public CellInfo createCellInfo(int mcc, int mnc, int cellId, int lac, int pci) {
            CellInfoGsm cellInfoGsm = (CellInfoGsm) ReflectUtils.newInstance(CellInfoGsm.class, null, null);
            CellIdentityGsm cellIdentityGsm = (CellIdentityGsm) ReflectUtils.newInstance(CellIdentityGsm.class, null, null);
            ReflectUtils.setField(CellIdentityGsm.class, cellIdentityGsm, "mMccStr", mcc + "");
            ReflectUtils.setField(CellIdentityGsm.class, cellIdentityGsm, "mMncStr", mnc + "");
            ReflectUtils.setField(CellIdentityGsm.class, cellIdentityGsm, "mCid", cellId);
            ReflectUtils.setField(CellIdentityGsm.class, cellIdentityGsm, "mLac", lac);

            CellSignalStrengthGsm cellSignalStrengthGsm = getCellSignalStrengthGsm();
            ReflectUtils.setField(CellInfoGsm.class, cellInfoGsm, "mCellIdentityGsm", cellIdentityGsm);
            ReflectUtils.setField(CellInfoGsm.class, cellInfoGsm, "mCellSignalStrengthGsm", cellSignalStrengthGsm);
            ReflectUtils.setField(CellInfoGsm.class, cellInfoGsm, "mRegistered", true);

            return cellInfoGsm;
        }

        /**
         * The constructor takes two ints on N_MR1 and three ints elsewhere, with the same first
         * two values in both. mLevel is then forced to 1 after construction.
         */
        private CellSignalStrengthGsm getCellSignalStrengthGsm() {
            CellSignalStrengthGsm cellSignalStrengthGsm = null;
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
                cellSignalStrengthGsm = (CellSignalStrengthGsm) ReflectUtils.newInstance(CellSignalStrengthGsm.class, new Class[]{int.class, int.class},
                        new Object[]{-89, 5});
            } else {
                cellSignalStrengthGsm = (CellSignalStrengthGsm) ReflectUtils.newInstance(CellSignalStrengthGsm.class, new Class[]{int.class, int.class, int.class},
                        new Object[]{-89, 5, 100});
            }
            ReflectUtils.setField(CellSignalStrengthGsm.class, cellSignalStrengthGsm, "mLevel", 1);
            return cellSignalStrengthGsm;
        }

    }

    class CellInfoLteFactory implements CellInfoFactory {

        @Override
        public CellInfo createCellInfo(int mcc, int mnc, int cellId, int lac, int pci) {
            CellInfoLte cellInfoLte = (CellInfoLte) ReflectUtils.newInstance(CellInfoLte.class, null, null);

            //mCellIdentityLte*
            CellIdentityLte cellIdentityLte = getCellIdentityLte(mcc, mnc, cellId, lac, pci);
            ReflectUtils.setField(CellInfoLte.class, cellInfoLte, "mCellIdentityLte", cellIdentityLte);

            //mCellSignalStrengthLte*
            CellSignalStrengthLte cellSignalStrengthLte = (CellSignalStrengthLte) ReflectUtils.newInstance(CellSignalStrengthLte.class,
                    new Class[]{int.class, int.class, int.class, int.class, int.class, int.class},
                    new Object[]{0x1f, -76, -6, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE});
            ReflectUtils.setField(CellInfoLte.class, cellInfoLte, "mCellSignalStrengthLte", cellSignalStrengthLte);

            //mRegistered*
            ReflectUtils.setField(CellInfoLte.class, cellInfoLte, "mRegistered", true);
            //mTimeStamp*
            ReflectUtils.setField(CellInfoLte.class, cellInfoLte, "mTimeStamp", 92544648305044L);

            //mTimeStampType
            ReflectUtils.setField(CellInfoLte.class, cellInfoLte, "mTimeStampType", 3);
            return cellInfoLte;
        }

        /**
         * On N_MR1 the ints are passed as mcc, mnc, cellId, pci, lac. On other versions cellId,
         * pci and lac come first, followed by mcc and mnc as strings and two fixed name strings.
         */
        private CellIdentityLte getCellIdentityLte(int mcc, int mnc, int cellId, int lac, int pci) {
            CellIdentityLte cellIdentityLte = null;
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
                cellIdentityLte = (CellIdentityLte) ReflectUtils.newInstance(CellIdentityLte.class,
                        new Class[]{int.class, int.class, int.class, int.class, int.class, int.class},
                        new Object[]{mcc, mnc, cellId, pci, lac, 38950});
            } else {
                cellIdentityLte = (CellIdentityLte) ReflectUtils.newInstance(
                        CellIdentityLte.class,
                        new Class[]{int.class, int.class, int.class, int.class, int.class, String.class, String.class, String.class, String.class},
                        new Object[]{cellId, pci, lac, 38950, Integer.MAX_VALUE, "" + mcc, "" + mnc, "CMCC", "CMCC"});
            }
            return cellIdentityLte;
        }
    }
}
