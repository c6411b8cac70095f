package com.dorsazo.recovery;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SafeParcelTest {
    @Test
    public void aRecordWrittenWithTheSafeParcelHelpersReadsBackTheSame() {
        RecoveryRecord record = new RecoveryRecord(1234L, "server silent", "restart", 42L);
        Parcel parcel = Parcel.obtain();
        record.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        RecoveryRecord back = RecoveryRecord.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(record, back);
    }
}
