package com.mstar.android.tv;

import com.mstar.android.tvapi.common.vo.PqData;

/**
 * Stand-in for MStar's TvCommonManager (the TV middleware of MS358 boards); the PQ adjust calls
 * only. Off a real board the data is kept in memory.
 */
public class TvCommonManager {
    private static TvCommonManager instance;
    private PqData data = new PqData();

    public static synchronized TvCommonManager getInstance() {
        if (instance == null) instance = new TvCommonManager();
        return instance;
    }

    public synchronized PqData queryPqAdjustPqData() {
        PqData copy = new PqData();
        copy.bri = data.bri; copy.con = data.con; copy.satu = data.satu; copy.hue = data.hue;
        copy.redGain = data.redGain; copy.greenGain = data.greenGain; copy.blueGain = data.blueGain;
        copy.redOffset = data.redOffset; copy.greenOffset = data.greenOffset; copy.blueOffset = data.blueOffset;
        return copy;
    }

    public synchronized boolean updatePqAdjustPqData(PqData newData) {
        data = newData;
        return true;
    }

    public synchronized boolean resetPqAdjustPqData() {
        data = new PqData();
        return true;
    }
}
