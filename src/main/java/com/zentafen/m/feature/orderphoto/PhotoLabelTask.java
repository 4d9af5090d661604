/*
 * Turns a list of picked picture Uris into one LabelData for the given photo label, with one
 * PhotoData per picture in list order. Each photo copies the label's order, category, action and
 * label ids. It also gets a path, an import time, a shot time taken from EXIF or the clock, and,
 * when EXIF holds coordinates, latitude, longitude and possibly an address from Geocoder. A
 * failure while reading EXIF or geocoding is logged and only leaves those fields unset or
 * defaulted; the picture is still kept.
 */
package com.zentafen.m.feature.orderphoto;

import exif.ExifReader;

import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.text.TextUtils;

import model.LabelData;
import model.PhotoData;

import com.zentafen.m.feature.location.LocationPermissionHelper;
import com.calneno.common.framework.concurrent.BackgroundTask;
import com.calneno.common.util.AppContextHolder;
import com.calneno.common.util.PathUtils;
import com.calneno.common.util.TimeUtil;
import com.calneno.common.util.image.ImageUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.cordova.LOG;

class PhotoLabelTask extends BackgroundTask<LabelData> {

    final OrderPhotoLabelDataViewModel owner;
    final PhotoData photo;
    /**
     * Each element is cast to Uri in compute; any other type throws there.
     */
    final List pictures;

    PhotoLabelTask(OrderPhotoLabelDataViewModel owner, PhotoData photo, List pictures) {
        this.owner = owner;
        this.photo = photo;
        this.pictures = pictures;
    }

    @Override
    protected LabelData compute() {
        ExifReader exifReader = new ExifReader();

        //照片作为标签数据
        LabelData labelData = new LabelData();
        labelData.labelName = photo.name;
        // eventId 1 marks labels built from picked photos; the batch path in
        // OrderPhotoLabelDataViewModel uses 2.
        labelData.eventId = 1;
        labelData.categoryId = photo.categoryId;
        labelData.actionId = photo.actionId;
        labelData.labelId = photo.labelId;

        List<PhotoData> photos = new ArrayList<>();
        labelData.photos = photos;

        // Adding the loop index gives each photo in the batch its own import time. With a clock
        // value of 1000, three photos get 1000, 1001 and 1002.
        long timeOffset = TimeUtil.currentTimeMillis();
        for (int i = 0; i < pictures.size(); i++) {
            Uri pictureUri = (Uri) pictures.get(i);
            String picturePath;
            // Under scoped storage the Uri string itself is kept as the path and EXIF is read from
            // the Uri; otherwise both use the resolved file path.
            if (PathUtils.isScopedStorage()) {
                picturePath = pictureUri.toString();
            } else {
                picturePath = ImageUtils.getPathFromUri(AppContextHolder.getContext(), pictureUri);
            }

            //照片作为标签数据内容
            PhotoData photoData = new PhotoData(-1);
            photoData.orderId = photo.orderId;
            photoData.name = labelData.labelName;
            photoData.categoryId = labelData.categoryId;
            photoData.actionId = labelData.actionId;
            photoData.labelId = labelData.labelId;
            photoData.path = picturePath;
            photoData.timeImport = String.valueOf(i + timeOffset);
            //获取照片信息
            try {
                if (PathUtils.isScopedStorage()) {
                    exifReader.readFromUri(pictureUri);
                } else {
                    exifReader.readFromPath(picturePath);
                }
                // One reader serves every picture and is read and parsed again for each. The date
                // and coordinate fields read below decide the shot time and location.
                exifReader.parse();
            } catch (Exception e) {
                // A read or parse failure is only logged; the photo continues through the checks
                // below.
                LOG.e("getPictures", "PhotoExifInfoHelper read exif failed", e);
            }

            //照片信息中的时间作为照片的拍摄时间
            if (!TextUtils.isEmpty(exifReader.dateTimeOriginal)) {
                //拍摄时间
                photoData.timeShot = exifReader.dateTimeOriginal;
            } else if (!TextUtils.isEmpty(exifReader.dateTime)) {
                //拍摄时间
                photoData.timeShot = exifReader.dateTime;
            } else {
                //使用系统当前时间
                photoData.timeShot = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
            }

            //照片信息中的纬度、经度作为纬度和经度数据，并反向解析地址
            if (!TextUtils.isEmpty(exifReader.latitude)
                    && !TextUtils.isEmpty(exifReader.longitude)) {
                // Each coordinate is parsed together with its EXIF reference value into a double.
                double latitude = LocationPermissionHelper.parseDmsCoordinate(exifReader.latitude, exifReader.latitudeRef);
                double longitude = LocationPermissionHelper.parseDmsCoordinate(exifReader.longitude, exifReader.longitudeRef);
                // The %6f format keeps six decimal places, so 22.3 is stored as 22.300000.
                photoData.latitude = String.format(Locale.getDefault(), "%6f", latitude);
                photoData.longitude = String.format(Locale.getDefault(), "%6f", longitude);
                //根据经度和纬度信息反向解析地址显示，例如：中国香港
                if (latitude > 0 && longitude > 0) {
                    // Reached only when both values are positive, so points south of the equator
                    // or west of the prime meridian keep their numbers but get no address.
                    try {
                        Geocoder geocoder = new Geocoder(AppContextHolder.getContext(), Locale.getDefault());
                        // Asks for at most one matching address.
                        List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
                        if (addresses != null && addresses.size() > 0) {
                            Address address = addresses.get(0);
                            String country = address.getCountryName();
                            String locality = address.getLocality();
                            String addressLine0 = null;

                            // Takes the first non-empty address line. When the address has no
                            // lines the index is -1, the loop is skipped and addressLine0 stays
                            // null.
                            for (int line = 0, last = address.getMaxAddressLineIndex(); line <= last; line++) {
                                addressLine0 = address.getAddressLine(line);
                                if (!TextUtils.isEmpty(addressLine0)) {
                                    //最详细的地址信息
                                    break;
                                }
                            }
                            // A found line is used first. Otherwise country and locality are
                            // joined only when both are present; if either is missing, address
                            // stays unset.
                            if (!TextUtils.isEmpty(addressLine0)) {
                                //格式化的地址详细信息
                                photoData.address = addressLine0;
                            } else if (!TextUtils.isEmpty(country)
                                    && !TextUtils.isEmpty(locality)) {
                                //国家和城市信息，例如：中国香港
                                photoData.address = country + " " + locality;
                            }
                        }
                    } catch (Exception e) {
                        // A lookup failure leaves address unset, and the photo is still added.
                        LOG.e("getPictures", "Geocoder read address failed", e);
                    }
                }
            }

            // Added whether or not EXIF reading or geocoding succeeded.
            photos.add(photoData);
        }

        return labelData;
    }
}
