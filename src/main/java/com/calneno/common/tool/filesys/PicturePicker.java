/*
 * Lets an Activity obtain pictures from the system camera, a custom camera, the gallery, a custom
 * album Activity or a chooser that offers both camera and gallery, and shows a dialog of edit
 * actions for a picture already picked. A pick call stores the caller's single or multi listener,
 * asks for the needed permission through PermissionBuilder, then starts an Activity for a result
 * with one of the class's request codes. The result comes back to the host Activity, which must
 * hand it to onActivityResult. That method sorts the result by request code, turns it into Uris
 * and passes them to the stored listener, or calls cancel when the user backs out. The camera file
 * from mGenerator is kept in mPictureFile between launch and result, so each picker tracks one
 * pick at a time.
 */
package com.calneno.common.tool.filesys;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calneno.common.R;
import com.calneno.common.framework.concurrent.ResultCallback;
import com.calneno.common.idcardcamera.camera.CameraLauncher;
import com.calneno.common.tool.permission.PermissionBuilder;
import com.calneno.common.tool.permission.PermissionCallback;
import com.calneno.common.tool.permission.PermissionDeniedCallback;
import com.calneno.common.tool.permission.PermissionCallback;
import com.calneno.common.tool.permission.PermissionDeniedCallback;
import com.calneno.common.util.AppContextHolder;
import com.calneno.common.util.AppMarketUtils;
import com.calneno.common.util.PathUtils;
import com.calneno.common.util.ToastUtil;
import com.calneno.common.util.image.ImageUtils;
import com.calneno.common.view.dialog.ListDialog;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the listener and the pending camera file from launch to result, so a new pick call on the
 * same instance replaces the state of an earlier one that has not finished.
 */
public class PicturePicker implements FilePicker {
    /**
     * Used to request permissions, start every picker Activity, build dialogs and post camera scan
     * results back to the UI thread.
     */
    protected Activity mActivity;
    /**
     * After a getPicture or getPictures call, at most one of the two listeners is set, because
     * each entry point clears the other. Both are null right after construction.
     */
    protected SinglePictureListener mSingleListener;
    protected MultiPictureListener mMultiListener;
    /**
     * Public and changed from several places. The generator sets it before a camera or chooser
     * launch, and album results that come back as file paths replace it. findPictureUri and the
     * camera branch of onActivityResult read it.
     */
    public File mPictureFile;
    /**
     * Read only in launchCamera. The chooser always offers the system capture intent, even when
     * this flag is set.
     */
    private boolean mUseCustomCamera;
    /**
     * Pick photo from album.
     */
    protected static final int ACTION_GET_PIC_FROM_ALBUM = 0x2041;
    /**
     * onActivityResult matches these codes against the code the result arrives with, so they must
     * stay distinct from one another and from any other request code the host Activity uses.
     */
    public static final int ACTION_GET_PIC_FROM_CAMERA = 0x5b73;
    protected static final int ACTION_GET_PIC_FROM_CHOOSER = 0xbe8d;
    public static final int ACTION_GET_PIC_FROM_CUSTOM_CAMERA = 0xaba5;
    protected static final int ACTION_MULTI_PIC_FROM_ALBUM = 0x6dbe;
    /**
     * Get Picture From Camera.
     */
    public static final int FROM_CAMERA = 0;
    /**
     * Pick One Photo From Album.
     */
    public static final int FROM_ALBUM = 1;
    /**
     * Pick Photo From Custom Album.
     */
    public static final int FROM_ALBUM_CUSTOM = 2;
    /**
     * Pick Photo From Camera or Album(Chooser).
     */
    public static final int FROM_CHOOSER = 3;
    /**
     * Pick Photo From Custom Camera or Album(Chooser).
     */
    public static final int FROM_CHOOSER_CUSTOM = 4;

    /**
     * Source retention means the annotation exists only for lint checks and is gone at runtime.
     */
    @IntDef({FROM_ALBUM, FROM_ALBUM_CUSTOM, FROM_CAMERA, FROM_CHOOSER, FROM_CHOOSER_CUSTOM})
    @Retention(RetentionPolicy.SOURCE)
    public @interface PickSourceMarker {
    }

    /**
     * Bit flags combined with OR. modifyPicture tests each bit on its own to decide which entries
     * its dialog lists.
     */
    public static final int MODIFY_OPTION_PREVIEW = 0x0001;
    public static final int MODIFY_OPTION_REPICK = 0x0002;
    public static final int MODIFY_OPTION_REMOVE = 0x0004;
    /**
     * 0x0002 | 0x0004 gives 0x0006, so the default dialog offers repick and remove but no preview.
     */
    public static final int MODIFY_OPTION_DEFAULT = MODIFY_OPTION_REPICK | MODIFY_OPTION_REMOVE;
    /**
     * Default generator. On scoped storage it returns a relative path such as DCIM/name, which the
     * camera result branch later resolves against the external storage root. Otherwise it returns
     * a file in the public DCIM directory.
     */
    protected FileGenerator mGenerator = (context) -> {
        // file for a new camera picture
        String fileName = ImageUtils.getCameraFileName();
        if(PathUtils.isScopedStorage()){
            return new File(Environment.DIRECTORY_DCIM, fileName);
        }
        return new File(PathUtils.getPublicDirectory(Environment.DIRECTORY_DCIM), fileName);
    };

    public PicturePicker(Activity activity) {
        mActivity = activity;
    }

    /**
     * Same as the three-argument form with a null chooser title. The title only matters for the
     * two chooser sources.
     */
    public void getPicture(int source, @Nullable SinglePictureListener l) {
        this.getPicture(null, source, l);
    }

    /**
     * Get Picture
     */
    public void getPicture(String chooserTitle, int source, @Nullable SinglePictureListener l) {
        // The multi listener is cleared so that cancel and handlePictureResult report to this
        // caller only.
        mSingleListener = l;
        mMultiListener = null;
        // A source outside the five FROM_ constants starts nothing and never calls the listener.
        if (FROM_CAMERA == source) {
            goCamera();
        } else if (FROM_ALBUM == source) {
            goAlbum(false);
        } else if (FROM_ALBUM_CUSTOM == source) {
            // A multiChoiceMode of 1 makes launchCustomAlbum use the single-album request code. A
            // mimeType of 0 is passed straight to getCustomAlbumIntent.
            goAlbum(1, 0);
        } else if (FROM_CHOOSER == source) {
            goChooser(chooserTitle, false);
        } else if (FROM_CHOOSER_CUSTOM == source) {
            goChooser2(chooserTitle, 1, 0);
        }
    }

    public void getPictures(int source, int multiChoiceMode, int mimeType, @NonNull MultiPictureListener l) {
        this.getPictures(null, source, multiChoiceMode, mimeType, l);
    }

    public void getPictures(String title, int source, int multiChoiceMode, int mimeType, @NonNull MultiPictureListener l) {
        // Setting the multi listener also changes how camera and single-album results are
        // delivered. handlePictureResult wraps them in a one-element list instead of calling
        // onPictureResult.
        mMultiListener = l;
        mSingleListener = null;
        if (FROM_CAMERA == source) {
            goCamera();
        } else if (FROM_ALBUM == source) {
            goAlbum(true);
        } else if (FROM_ALBUM_CUSTOM == source) {
            goAlbum(multiChoiceMode, mimeType);
        } else if (FROM_CHOOSER == source) {
            goChooser(title, true);
        } else if (FROM_CHOOSER_CUSTOM == source) {
            goChooser2(title, multiChoiceMode, mimeType);
        }
    }

    /**
     * Skips the source dispatch and goes straight to the storage-permission request for the custom
     * album, passing the crop, aspect-ratio and folder settings through unchanged.
     */
    public void getPicturesFromCustomAlbum(int multiChoiceMode, int mimeType, boolean isCrop, boolean isFixAspectRatio,
                                           String compressFolder, String saveFolder, @NonNull MultiPictureListener l) {
        mMultiListener = l;
        mSingleListener = null;
        goAlbum(multiChoiceMode, mimeType, isCrop, isFixAspectRatio, compressFolder, saveFolder);
    }

    /**
     * Set the generator that creates the file for a camera picture.
     */
    public PicturePicker setFileGenerator(@NonNull FileGenerator g) {
        mGenerator = g;
        return this;
    }

    /**
     * Must be set before a FROM_CAMERA pick or a camera choice in goChooser2, because launchCamera
     * reads it only when permission is granted.
     */
    public void setUseCustomCamera(boolean b) {
        mUseCustomCamera = b;
    }

    public boolean getUseCustomCamera() {
        return mUseCustomCamera;
    }

    /**
     * Go to check CAMERA permission
     */
    protected void goCamera() {
        // The launch happens only in the grant callback. A denial goes through onCameraDenied,
        // which ends the pick with cancel.
        PermissionBuilder.with(mActivity).
            permission(Manifest.permission.CAMERA).
            onGranted(new PermissionCallback() {
                @Override
                public void onAllGranted(final List<String> granted) {
                    launchCamera(granted);
                }
            }).onDenied(new PermissionDeniedCallback() {
                @Override
                public void onDenied(final List<String> denied, final boolean willNeverAsk) {
                    onCameraDenied(denied, willNeverAsk);
                }
            }).request();
    }

    /**
     * Go to check storage permission
     */
    protected void goAlbum(boolean multi) {
        // Album picking asks for storage access rather than camera access. multi selects the
        // intent and request code in launchAlbum.
        PermissionBuilder.with(mActivity).storage().
            onGranted(new PermissionCallback() {
                @Override
                public void onAllGranted(final List<String> granted) {
                    launchAlbum(multi, granted);
                }
            }).onDenied(new PermissionDeniedCallback() {
                @Override
                public void onDenied(final List<String> denied, final boolean willNeverAsk) {
                    onAlbumDenied(denied, willNeverAsk);
                }
            }).request();
    }

    /**
     * The settings are captured by the callback and passed to getCustomAlbumIntent only after
     * storage access is granted.
     */
    protected void goAlbum(int multiChoiceMode, int mimeType, boolean isCrop, boolean isFixAspectRatio,
                           String compressFolder, String saveFolder) {
        PermissionBuilder.with(mActivity).storage().
            onGranted(new PermissionCallback() {
                @Override
                public void onAllGranted(final List<String> granted) {
                    launchCustomAlbum(multiChoiceMode, mimeType, isCrop, isFixAspectRatio, compressFolder, saveFolder, granted);
                }
            }).onDenied(new PermissionDeniedCallback() {
                @Override
                public void onDenied(final List<String> denied, final boolean willNeverAsk) {
                    onAlbumDeniedCustom(denied, willNeverAsk);
                }
            }).request();
    }

    /**
     * Short form for the custom album with no crop, no fixed aspect ratio and null folders.
     */
    protected void goAlbum(int multiChoiceMode, int mimeType) {
        PermissionBuilder.with(mActivity).storage().
            onGranted(new PermissionCallback() {
                @Override
                public void onAllGranted(final List<String> granted) {
                    launchAlbum(multiChoiceMode, mimeType, granted);
                }
            }).onDenied(new PermissionDeniedCallback() {
                @Override
                public void onDenied(final List<String> denied, final boolean willNeverAsk) {
                    onAlbumDeniedIndexed(denied, willNeverAsk);
                }
            }).request();
    }

    /**
     * Go to check CAMERA permission
     *
     * @param chooserTitle
     * @param multi
     */
    protected void goChooser(String chooserTitle, boolean multi) {
        // Asks for the camera permission even though the chooser also offers gallery apps, so a
        // denial blocks the gallery choice as well.
        PermissionBuilder.with(mActivity).
            permission(Manifest.permission.CAMERA).
            onGranted(new PermissionCallback() {
                @Override
                public void onAllGranted(final List<String> granted) {
                    launchChooser(multi, chooserTitle, granted);
                }
            }).onDenied(new PermissionDeniedCallback() {
                @Override
                public void onDenied(final List<String> denied, final boolean willNeverAsk) {
                    onChooserDenied(denied, willNeverAsk);
                }
            }).request();
    }

    protected void goChooser2(String title, int multiChoiceMode, int mimeType) {
        // Shows the pick_image_options list. Picking an item starts its own permission request, so
        // the dialog result and the Activity result arrive in separate steps.
        ListDialog listDialog = new ListDialog(mActivity);
        listDialog.setTitleText(title);
        listDialog.setItems(mActivity.getResources().getStringArray(R.array.pick_image_options)).setOnItemSelectListener((dialog, which) -> {
            // Index 1 goes to the custom album. Any other index opens the camera, which is either
            // the custom or the system one depending on mUseCustomCamera.
            if (which == 1) {
                goAlbum(multiChoiceMode, mimeType);
            } else {
                goCamera();
            }
        });
        // Closing the dialog without a choice counts as a cancelled pick.
        listDialog.setOnCancelListener((dialog) -> cancel());
        listDialog.show();
    }

    /**
     * Notify the listener that picking was cancelled.
     */
    protected void cancel() {
        // Only listeners that implement the cancel sub-interfaces are told. A plain
        // SinglePictureListener or MultiPictureListener gets no callback when a pick is cancelled
        // or denied.
        if (null != mSingleListener) {
            if (mSingleListener instanceof SinglePictureCancelListener) {
                ((SinglePictureCancelListener) mSingleListener).onGetPictureCancel();
            }
        }
        if (null != mMultiListener) {
            if (mMultiListener instanceof MultiPictureCancelListener) {
                ((MultiPictureCancelListener) mMultiListener).onGetPictureCancel();
            }

        }
    }

    /**
     * Builds the Uri from the pending file's name alone through ImageUtils.getImageUri. It returns
     * null when no camera or file-path pick has set mPictureFile.
     */
    public Uri findPictureUri() {
        if (mPictureFile != null) {
            return ImageUtils.getImageUri(mPictureFile.getName());
        }
        return null;
    }

    private void launchCamera(List<String> granted) {
        // The custom camera does not use mGenerator or mPictureFile. Its paths come back in the
        // result Intent.
        if (mUseCustomCamera) {
            goCustomCamera();
        } else {
            try {
                // The file is stored before launch because the capture intent writes to it, and
                // onActivityResult needs it later to find and scan the picture.
                mPictureFile = mGenerator.generate(mActivity);
                Intent intent = AppMarketUtils.getCaptureIntent(mPictureFile);
                mActivity.startActivityForResult(intent, ACTION_GET_PIC_FROM_CAMERA);
            } catch (final Exception e) {
                ToastUtil.show(mActivity.getString(R.string.common_permission_camera_failed));
                cancel();
            }
        }
    }

    private void onCameraDenied(List<String> denied, boolean willNeverAsk) {
        cancel();
    }

    private void launchAlbum(boolean multi, List<String> granted) {
        try {
            // The request code records which kind was asked for, so onActivityResult can read
            // ClipData for multi picks and only getData for single ones.
            int requestCode = multi ? ACTION_MULTI_PIC_FROM_ALBUM : ACTION_GET_PIC_FROM_ALBUM;
            Intent intent;
            if (multi) {
                intent = AppMarketUtils.getContentIntent("image/*");
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            } else {
                // A single pick uses the pick intent. Multiple selection is requested only through
                // the content intent with EXTRA_ALLOW_MULTIPLE.
                intent = AppMarketUtils.getPickIntent();
            }
            mActivity.startActivityForResult(intent, requestCode);
        } catch (final Exception e) {
            ToastUtil.show(mActivity.getString(R.string.common_permission_album_failed));
            cancel();
        }
    }

    private void onAlbumDenied(List<String> denied, boolean willNeverAsk) {
        cancel();
    }

    private void launchCustomAlbum(int multiChoiceMode, int mimeType, boolean isCrop, boolean isFixAspectRatio,
                                   String compressFolder, String saveFolder, List<String> granted) {
        // The base class returns null here, so unless a subclass overrides getCustomAlbumIntent,
        // the check below throws from inside the permission grant callback and the listener is
        // never called.
        Intent intent = this.getCustomAlbumIntent(mActivity, multiChoiceMode, mimeType, isCrop, isFixAspectRatio,
            compressFolder, saveFolder);
        if (null == intent) {
            throw new UnsupportedOperationException("Please override the method getCustomAlbumIntent() and return " +
                "a not null Activity Intent");
        }
        try {
            // Any mode other than 1 uses the multi request code. For example, mode 2 goes to the
            // ClipData and extra-array branch of onActivityResult.
            int requestCode = 1 == multiChoiceMode ? ACTION_GET_PIC_FROM_ALBUM :
            ACTION_MULTI_PIC_FROM_ALBUM;
            mActivity.startActivityForResult(intent, requestCode);
        } catch (final Exception e) {
            ToastUtil.show(mActivity.getString(R.string.common_permission_album_failed));
            cancel();
        }
    }

    private void onAlbumDeniedCustom(List<String> denied, boolean willNeverAsk) {
        cancel();
    }

    /**
     * Custom Album; subclasses override this to return the album Intent.
     */
    protected Intent getCustomAlbumIntent(Context context, int multiChoiceMode, int mimeType, boolean isCrop,
                                          boolean isFixAspectRatio, String compressFolder, String saveFolder) {
        // The default returns no Intent, which launchCustomAlbum rejects with
        // UnsupportedOperationException.
        return null;
    }

    private void launchAlbum(int multiChoiceMode, int mimeType, List<String> granted) {
        // Uses the same request-code choice as the full form, based only on multiChoiceMode.
        this.launchCustomAlbum(multiChoiceMode, mimeType, false, false, null, null, granted);
    }

    private void onAlbumDeniedIndexed(List<String> denied, boolean willNeverAsk) {
        cancel();
    }

    /**
     * Camera and gallery results share ACTION_GET_PIC_FROM_CHOOSER. onActivityResult later tells
     * them apart by comparing the returned Uri with the file generated here.
     */
    private void launchChooser(boolean multi, String chooserTitle, List<String> granted) {
        try {
            // selector
            mPictureFile = mGenerator.generate(mActivity);
            Intent cameraIntent = AppMarketUtils.getCaptureIntent(mPictureFile);
            Intent documentIntent = AppMarketUtils.getContentIntent("image/*");
            if (multi) {
                documentIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }
            // The document intent is the chooser's main target, and the capture intent is added as
            // an extra entry. Whichever app the user picks returns under the single chooser
            // request code.
            Intent chiIntent = Intent.createChooser(documentIntent, chooserTitle);
            Parcelable[] parcelableArr = new Parcelable[]{cameraIntent};
            chiIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, parcelableArr);
            mActivity.startActivityForResult(chiIntent, ACTION_GET_PIC_FROM_CHOOSER);
        } catch (final Exception e) {
            ToastUtil.show(mActivity.getString(R.string.common_permission_camera_failed));
            cancel();
        }
    }

    private void onChooserDenied(List<String> denied, boolean willNeverAsk) {
        cancel();
    }

    /**
     * Public so callers can open the custom camera directly, without the permission step used on
     * the goCamera path.
     */
    public void goCustomCamera() {
        CameraLauncher.with(mActivity).start(ACTION_GET_PIC_FROM_CUSTOM_CAMERA);
    }

    /**
     * Handle Result
     */
    @Override
    public void onActivityResult(int requestCode, final int resultCode, Intent data) {
        // This runs before the request code is checked, so any cancelled result handed to this
        // method, even one for another request code, triggers cancel.
        if (resultCode == Activity.RESULT_CANCELED) {
            // User cancelled, return as soon as possible.
            cancel();
            return;
        }
        // Chooser: decide whether the result came from the camera or the album
        if (ACTION_GET_PIC_FROM_CHOOSER == requestCode) {
            // Stays null when the result has no Intent or no data Uri, which the checks below
            // treat as a camera result.
            Uri resultDataUri = null;
            if (data != null) {
                resultDataUri = data.getData();
            }

            boolean isCameraUri;
            // get temp uri
            Uri tempUri = this.findPictureUri();
            // With no pending file there is nothing to compare against, so the result is treated
            // as a gallery pick.
            if (tempUri == null) {
                isCameraUri = false;
            } else if (resultDataUri == null) {
                // data uri is null.
                isCameraUri = true;
            } else {
                // Camera output is recognised by the trailing media id. For example, a temp URI
                // ".../images/media/42" gives dataId 42, and a result URI whose last path segment
                // is "42" is routed to the camera branch.
                long dataId = ContentUris.parseId(tempUri);
                String compareUri = resultDataUri.getLastPathSegment();
                if (String.valueOf(dataId).equals(compareUri)) {
                    isCameraUri = true;
                } else {
                    isCameraUri = false;
                }
            }
            // Rewriting requestCode hands the result to one of the branches below, so chooser
            // results need no separate decoding.
            if (isCameraUri) {
                requestCode = ACTION_GET_PIC_FROM_CAMERA;
            } else {
                // ClipData marks a selection that goes through the multi-album branch. A result
                // with only a data Uri is treated as a single pick.
                if (data != null && data.getClipData() != null) {
                    requestCode = ACTION_MULTI_PIC_FROM_ALBUM;
                } else {
                    requestCode = ACTION_GET_PIC_FROM_ALBUM;
                }
            }
        }
        // Single pick. The listener gets the Uri when there is one. For a file path given in the
        // extra array, the Uri stays null and the picture is only in mPictureFile.
        if (ACTION_GET_PIC_FROM_ALBUM == requestCode) {
            Uri pickedUri = null;
            if (null != data) {
                Uri uri = data.getData();
                if (null != uri) {
                    // query real file path
                    String path = ImageUtils.getPath(mActivity, uri);
                    // An empty or unresolved path leaves mPictureFile as it was, but the Uri is
                    // still delivered.
                    if (!TextUtils.isEmpty(path)) {
                        mPictureFile = new File(path);
                    }
                    pickedUri = uri;
                } else {
                    // paths returned in an extra
                    String[] uriArr = data.getStringArrayExtra("param_data");
                    // Only the first entry of the array is used, so extra paths from a
                    // multi-capable album are dropped.
                    if (null != uriArr && uriArr.length > 0) {
                        String uriStr = uriArr[0];
                        // parse
                        Uri fExt = null;
                        try {
                            fExt = Uri.parse(uriStr);
                            String scheme = fExt.getScheme();
                            // Scheme checks ignore case, so CONTENT and content both count as
                            // content Uris. A string with no scheme is treated as a plain file
                            // path.
                            if ((ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme))) {
                                pickedUri = fExt;
                            } else if ((ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme))) {
                                mPictureFile = new File(fExt.getPath());
                            } else {
                                mPictureFile = new File(uriStr);
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
            handlePictureResult(false, pickedUri);
        } else if (ACTION_MULTI_PIC_FROM_ALBUM == requestCode) {
            // Stays null when the result carries no Uris, and the multi listener then receives
            // null, not an empty list.
            List<Uri> uriList = null;
            if (null != data) {
                // ClipData takes priority over getData when both are present.
                if (data.getClipData() != null) {
                    uriList = new ArrayList<>();
                    for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                        Uri uri = data.getClipData().getItemAt(i).getUri();
                        uriList.add(uri);
                    }
                } else if (data.getData() != null) {
                    uriList = new ArrayList<>();
                    Uri uri = data.getData();
                    uriList.add(uri);
                } else {
                    // paths returned in an extra
                    String[] uriArr = data.getStringArrayExtra("param_data");
                    // Content Uris are added as they are. Other entries are turned into a file,
                    // then into a media Uri found by file name, falling back to the parsed Uri,
                    // and any parse failure skips that entry.
                    if (null != uriArr && uriArr.length > 0) {
                        uriList = new ArrayList<>();
                        for (int i = 0; i < uriArr.length; i++) {
                            String uriStr = uriArr[i];
                            // parse
                            Uri fExt = null;
                            try {
                                fExt = Uri.parse(uriStr);
                                String scheme = fExt.getScheme();
                                if ((ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme))) {
                                    uriList.add(fExt);
                                } else {
                                    if ((ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme))) {
                                        mPictureFile = new File(fExt.getPath());
                                    } else {
                                        mPictureFile = new File(uriStr);
                                    }
                                    // get temp uri
                                    Uri tempUri = this.findPictureUri();
                                    // mPictureFile is overwritten for each non-content entry, so
                                    // afterwards it holds the last such path.
                                    if (null != tempUri) {
                                        uriList.add(tempUri);
                                    } else {
                                        uriList.add(fExt);
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                }

            }
            // A single listener on this path gets only the first Uri of the list, or null when the
            // list is null or empty.
            if (null != mMultiListener) {
                mMultiListener.onGetPictureSuccess(false, uriList);
            } else {
                handlePictureResult(false, null != uriList && !uriList.isEmpty() ? uriList.get(0) : null);
            }
        } else if (ACTION_GET_PIC_FROM_CAMERA == requestCode) {
            // Scan the file into the media store
            String filePath = mPictureFile.getPath();
            // A relative path, such as the default generator's DCIM/name under scoped storage, is
            // resolved against the external storage root before scanning. Absolute paths are
            // scanned as they are.
            if (mPictureFile.getPath().charAt(0) != File.separatorChar) {
                filePath = new File(PathUtils.getExternalStoragePath(), filePath).getPath();
            }
            // The scan runs asynchronously, and the listener is called only when it completes,
            // with the Uri the scanner reports.
            MediaScannerConnection.scanFile(AppContextHolder.getContext(), new String[]{filePath}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    private void handleScanResult(Uri uri) {
                        handlePictureResult(true, uri);
                    }

                    // The scan callback is not on the main thread, so the result is posted through
                    // runOnUiThread before listeners are called.
                    @Override
                    public void onScanCompleted(final String path, final Uri uri) {
                        // deliver the result on the UI thread
                        mActivity.runOnUiThread(() -> handleScanResult(uri));
                    }
                });
        } else if (ACTION_GET_PIC_FROM_CUSTOM_CAMERA == requestCode) {
            // Get data from Camera
            ArrayList<String> picturePathList = data.getStringArrayListExtra("param_data");
            // Results are delivered only when at least one path came back. A single listener gets
            // the first entry, or a cancel when no path came back.
            if ((null != mMultiListener || null != mSingleListener) && null != picturePathList && picturePathList.size() > 0) {
                // Each returned path becomes a Uri. Entries that fail to parse are skipped, so the
                // list can be shorter than the returned array.
                List<Uri> pathList = new ArrayList<>();
                for (int i = 0; i < picturePathList.size(); i++) {
                    String uriStr = picturePathList.get(i);
                    // parse
                    Uri fExt = null;
                    try {
                        fExt = Uri.parse(uriStr);
                        String scheme = fExt.getScheme();
                        if ((ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme))) {
                            pathList.add(fExt);
                        } else if ((ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme))) {
                            pathList.add(fExt);
                        } else {
                            // Plain paths without a scheme are wrapped as file Uris so listeners
                            // always receive a Uri.
                            pathList.add(Uri.fromFile(new File(uriStr)));
                        }
                    } catch (Exception e) {
                    }
                }
                // A multi listener gets all parsed paths marked as camera output. A single
                // listener gets the first one through handlePictureResult.
                if (null != mMultiListener) {
                    mMultiListener.onGetPictureSuccess(true, pathList);
                } else {
                    handlePictureResult(true, pathList.isEmpty() ? null : pathList.get(0));
                }
            } else if (null != mSingleListener) {
                cancel();
            }
        }
    }

    /**
     * Prefers the single listener. A multi listener gets the Uri wrapped in a one-element list,
     * which contains null when the Uri is null.
     */
    private void handlePictureResult(boolean fromCamera, Uri uri) {
        if (null != mSingleListener) {
            mSingleListener.onPictureResult(fromCamera, uri);
        } else {
            if (null != mMultiListener) {
                List<Uri> uriList = new ArrayList<>();
                uriList.add(uri);
                mMultiListener.onGetPictureSuccess(true, uriList);
            }
        }
    }

    /**
     * modify picture
     */
    public void modifyPicture(@Nullable ImageView iv, @NonNull ModifyOptionListener l) {
        // Uses MODIFY_OPTION_DEFAULT, so the dialog lists the repick and remove entries.
        this.modifyPicture(MODIFY_OPTION_DEFAULT, iv, l);
    }

    /**
     * Show a dialog with the given modify options.
     */
    public void modifyPicture(int options, @Nullable ImageView iv, @NonNull ModifyOptionListener l) {
        // The two lists are filled in step, so a dialog row index maps to its flag. With the
        // default 0x0006, row 0 is REPICK and row 1 is REMOVE.
        List<Integer> optionList = new ArrayList<>();
        List<String> optionNameList = new ArrayList<>();
        // Each test needs all bits of that flag. Bits outside the three flags are ignored, and an
        // options value of 0 gives an empty dialog.
        if ((options & MODIFY_OPTION_PREVIEW) == MODIFY_OPTION_PREVIEW) {
            optionNameList.add("预览照片");
            optionList.add(MODIFY_OPTION_PREVIEW);
        }
        if ((options & MODIFY_OPTION_REPICK) == MODIFY_OPTION_REPICK) {
            optionNameList.add("重新选择");
            optionList.add(MODIFY_OPTION_REPICK);
        }
        if ((options & MODIFY_OPTION_REMOVE) == MODIFY_OPTION_REMOVE) {
            optionNameList.add("删除");
            optionList.add(MODIFY_OPTION_REMOVE);
        }
        new ListDialog(mActivity).setItemList(optionNameList).setOnItemSelectListener(new ListDialog.ItemSelectListener() {
            @Override
            public void onItemSelect(ListDialog dialog, int optionIndex) {
                // The listener gets the flag, not the row index, along with the ImageView passed
                // to modifyPicture, which may be null.
                l.onModifyOption(optionList.get(optionIndex), iv);
            }
        }).show();
    }

    @Override
    public void openPickFile(String title, boolean multiple, ResultCallback<Uri[]> callback) {
        // Not implemented.
    }

    /**
     * The returned file may be relative. The camera result branch resolves a relative path against
     * external storage before scanning it.
     */
    public interface FileGenerator {
        File generate(Context context);
    }

    /**
     * fileUri can be null, for example when an album result carries no Uri or its path was only
     * stored in mPictureFile.
     */
    public interface SinglePictureListener {
        void onPictureResult(boolean fromCamera, Uri fileUri);
    }

    /**
     * cancel notices this sub-interface with an instanceof check, so a single listener must
     * implement it to hear about cancellations and denials.
     */
    public interface SinglePictureCancelListener extends SinglePictureListener {
        void onGetPictureCancel();
    }

    /**
     * The list can be null when an album result carried no Uris.
     */
    public interface MultiPictureListener {
        void onGetPictureSuccess(boolean fromCamera, List<Uri> fileUri);
    }

    /**
     * Implementing this sub-interface is the only way a multi listener hears about cancellations
     * and permission denials.
     */
    public interface MultiPictureCancelListener extends MultiPictureListener {
        void onGetPictureCancel();
    }

    /**
     * option is exactly one of the MODIFY_OPTION_ flags, never a combination.
     */
    public interface ModifyOptionListener {
        void onModifyOption(int option, ImageView icon);
    }

}
