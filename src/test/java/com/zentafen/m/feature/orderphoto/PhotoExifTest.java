/*
 * Checks how PhotoLabelTask turns picked photo URIs into a label's photo data. The shot time comes
 * from whichever EXIF date tag the file has, and the GPS rationals become signed decimal degrees
 * with six places. The address comes from the device geocoder, which KnownPlaces replaces so that
 * only one spot has an address. The exif helper writes tags into generated JPEGs, and the test
 * compares the computed LabelData with values worked out by hand.
 */
package com.zentafen.m.feature.orderphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import com.calneno.common.util.AppContextHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import model.LabelData;
import model.PhotoData;

/** The rule picked photos rest on: shot time and place from EXIF, the address from the coordinates. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhotoExifTest.KnownPlaces.class)
public class PhotoExifTest {

    /** The device's geocoder, knowing one place. */
    @Implements(Geocoder.class)
    public static class KnownPlaces {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            // The match must fall within 0.001 degree on both axes. Anything else yields an empty
            // list, which leaves the photo's address null.
            if (Math.abs(latitude - 23.1478) > 0.001 || Math.abs(longitude - 113.3275) > 0.001) {
                return Collections.emptyList();
            }
            Address address = new Address(Locale.CHINA);
            address.setAddressLine(0, "广东省广州市天河区");
            return Collections.singletonList(address);
        }
    }

    @Test
    public void shotTimeCoordinatesAndAddressComeFromTheExif() throws Exception {
        File dir = AppContextHolder.getContext().getFilesDir();
        // 23/1,8/1,5212/100 gives 23 + 8/60 + 52.12/3600 = 23.147811, and the longitude gives 113
        // + 19/60 + 39.15/3600 = 113.327542. Both are inside KnownPlaces' tolerance.
        File north = exif(PhotoFlow.jpeg(dir, "n.jpg", 64, 48), ExifInterface.TAG_DATETIME_ORIGINAL, "2024:05:01 10:20:30",
                "23/1,8/1,5212/100", "N", "113/1,19/1,3915/100", "E");
        // This shot uses TAG_DATETIME instead of the original-time tag. Its S and W refs make both
        // coordinates negative: 33 + 52/60 = 33.866667 and 151 + 12/60 + 30/3600 = 151.208333.
        File south = exif(PhotoFlow.jpeg(dir, "s.jpg", 64, 48), ExifInterface.TAG_DATETIME, "2023:12:24 08:00:00",
                "33/1,52/1,0/1", "S", "151/1,12/1,3000/100", "W");
        PhotoData label = new PhotoData(PhotoData.STATUS_PLACEHOLDER);
        label.orderId = "O100";
        label.name = "左前方";
        label.categoryId = "1";
        label.actionId = "11";
        label.labelId = "111";

        // compute runs synchronously, so the result can be checked at once.
        LabelData picked = new PhotoLabelTask(new OrderPhotoLabelDataViewModel(), label,
                new ArrayList<>(Arrays.asList(Uri.fromFile(north), Uri.fromFile(south)))).compute();
        assertEquals(1, picked.eventId);
        assertEquals("111", picked.labelId);
        PhotoData n = picked.photos.get(0);
        assertEquals("2024:05:01 10:20:30", n.timeShot);
        assertEquals("23.147811", n.latitude);
        assertEquals("113.327542", n.longitude);
        assertEquals("广东省广州市天河区", n.address);
        // Import times are consecutive: the second photo's import time is exactly one more than
        // the first's.
        assertEquals(Long.parseLong(n.timeImport) + 1, Long.parseLong(picked.photos.get(1).timeImport));

        PhotoData s = picked.photos.get(1);
        assertEquals("2023:12:24 08:00:00", s.timeShot);
        assertEquals("-33.866667", s.latitude);
        assertEquals("-151.208333", s.longitude);
        assertNull(s.address);
        assertEquals(-1, s.status);
        // The record id joins the order, category, action and label ids with underscores, followed
        // by the import time.
        assertEquals("O100_1_11_111_" + s.timeImport, s.getRecordId());
    }

    private static File exif(File jpeg, String timeTag, String time, String lat, String latRef, String lng, String lngRef) throws Exception {
        ExifInterface exif = new ExifInterface(jpeg.getPath());
        exif.setAttribute(timeTag, time);
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, lat);
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latRef);
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, lng);
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, lngRef);
        // saveAttributes rewrites the file in place, so the returned file carries the new tags.
        exif.saveAttributes();
        return jpeg;
    }
}
