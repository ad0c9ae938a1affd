package com.tm.util;

import android.app.ActivityManager;
import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The process record the running-process list hands out, as the framework parcels it.
 */
@RunWith(RobolectricTestRunner.class)
public class RunningProcessInfoTest {

    @Test
    public void parcelRoundTripRebuildsTheSubclass() {
        ActivityManager.RunningAppProcessInfo raw =
                new ActivityManager.RunningAppProcessInfo("com.example.app", 1234, new String[] {"com.example.app"});
        raw.uid = 10042;
        Bundle out = new Bundle();
        out.putParcelable("proc", new RunningProcessInfo(raw));

        Parcel parcel = Parcel.obtain();
        out.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle in = Bundle.CREATOR.createFromParcel(parcel);
        in.setClassLoader(RunningProcessInfo.class.getClassLoader());
        Object back = in.getParcelable("proc");
        parcel.recycle();

        assertTrue(back instanceof RunningProcessInfo);
        assertEquals(1234, ((RunningProcessInfo) back).pid);
        assertEquals("com.example.app", ((RunningProcessInfo) back).processName);
    }
}
