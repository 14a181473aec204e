/*
 * Collects feedback text, a contact and optional images, then posts them with the user's id.
 * Picking an image goes through openImagePicker and onActivityResult, which resolves the returned
 * Uri to a file path, compresses a copy into a cache folder on a background task and adds it to
 * the image grid. On submit the text is checked, any chosen images are uploaded by
 * ImageUploadTask, and submitFeedback sends the joined upload keys with the text. The loading
 * indicator shown before upload is hidden in each failure branch or when the request finishes.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

import com.melrolor.group.net.AesCallback;
import com.melrolor.group.net.HttpClient;
import com.melrolor.sdk.api.network.NetworkConfig;
import com.melrolor.sdk.api.ui.adapter.FeedbackImageAdapter;
import com.melrolor.sdk.api.ui.adapter.FeedbackImageItem;
import com.melrolor.sdk.api.util.CommonUtils;
import com.melrolor.sdk.api.util.FileUtils;

/**
 * 支持：
 * 1、用户提交意见反馈
 */

public class FeedbackFragment extends BaseTitleFragment implements AdapterView.OnItemClickListener {

    private EditText contentEdit;
    private EditText phoneEdit;
    private Button submitButton;
    private GridView imageGrid;
    /**
     * Holds the chosen images; its paths point to the compressed cache copies, not to the picked
     * originals.
     */
    private FeedbackImageAdapter imageAdapter;

    public static FeedbackFragment newInstance() {
        return new FeedbackFragment();
    }

    @Override
    protected View createContentView() {
        View view = inflateLayout("gz_fragment_yjfk");
        contentEdit = view.findViewById(getIdRes("gz_yjfk_et_content"));
        phoneEdit = view.findViewById(getIdRes("gz_yjfk_et_phone"));
        submitButton = view.findViewById(getIdRes("gz_yjfk_btn_submit"));
        imageGrid = view.findViewById(getIdRes("gz_yjfk_gv"));
        submitButton.setOnClickListener(this);
        imageGrid.setOnItemClickListener(this);
        return view;
    }

    @Override
    protected void onContentClick(final int viewId) {
        if (viewId == getIdRes("gz_yjfk_btn_submit")) {
            // The text is not trimmed, so spaces count toward the 10-character minimum, while the
            // phone is trimmed; for example "too short" is 9 characters and is rejected.
            final String content = contentEdit.getText().toString();
            if (TextUtils.isEmpty(content)) {
                listener.showToast("请输入您要反馈的内容");
                return;
            }
            if (content.length() < 10) {
                listener.showToast("反馈的内容不能少于10字");
                return;
            }
            final String phone = phoneEdit.getText().toString().trim();
            if (TextUtils.isEmpty(phone)) {
                listener.showToast("请输入您的联系方式");
                return;
            }
            // The loading view stays up through the image upload. It is hidden by the
            // image-failure branch, by the missing-uid branch, or by the request's onFinish.
            listener.showLoading();
            ArrayList<String> data = imageAdapter.getImagePaths();
            if (data.size() > 0) {
                // The path array is wrapped in a String[][] as the single varargs element, so
                // uploadImages reads it as params[0].
                new ImageUploadTask(getActivity().getApplicationContext()) {
                    @Override
                    protected void onPostExecute(String s) {
                        // Routes completion to handleResult, which here replaces the base hook but
                        // still calls it first.
                        handleResult(s);
                    }

                    @Override
                    protected void handleResult(String s) {
                        super.handleResult(s);
                        // The fragment may have been detached while the upload ran; in that case
                        // the result is dropped.
                        if (listener == null) {
                            return;
                        }
                        if (TextUtils.isEmpty(s)) {
                            listener.showToast("图片上传失败，请重试");
                            listener.hideLoading();
                        } else {
                            // On success s holds the upload keys joined by "|", such as "k1|k2",
                            // which become the images field of the request.
                            submitFeedback(phone, content, s);
                        }
                    }
                }.execute(new String[][]{data.toArray(new String[data.size()])});
            } else {
                // With no images the request goes out at once with an empty images field.
                submitFeedback(phone, content, "");
            }
        }
    }

    private void submitFeedback(String phone, String content, String images) {
        // A missing user id stops here and has to hide the loading shown by the caller, since no
        // request is sent whose onFinish would do it.
        final String uid = NetworkConfig.getUserInfo().getUserId();
        if (TextUtils.isEmpty(uid)) {
            listener.showToast("登录后才能使用此功能");
            listener.hideLoading();
            return;
        }
        // The request body is a positional array: the fixed first element "au", then uid, content,
        // phone and images; the same array is given to the callback and passed as the post's
        // parameters.
        JSONArray array = new JSONArray();
        array.put("au");
        array.put(uid);
        array.put(content);
        array.put(phone);
        array.put(images);
        HttpClient.API.post("https://login.gamesdk.example", new AesCallback<JSONArray>(array) {
            @Override
            public JSONArray parseResult(JSONArray array) {
                return array;
            }

            @Override
            public void onFinish() {
                // Hides the loading shown in onContentClick; the other callbacks do not hide the
                // indicator themselves, so it is left to this.
                listener.hideLoading();
            }

            @Override
            public void onSuccess(JSONArray result) {
                showSuccess(result);
            }

            @Override
            public void onFail(String error) {
                listener.showToast(error);
            }

            // Reads a reply array as code then message: code "10015" gets a fixed expired-login
            // message and any other code shows element 1; optString returns "" for a missing
            // element, so the equals call never meets null.
            @Override
            public void onArray(JSONArray result) {
                try {
                    String resId = result.optString(0);
                    if (resId.equals("10015")) {
                        listener.showToast("登录状态已过期，请重新登录");
                    } else {
                        listener.showToast(result.optString(1));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // After a successful submit the page is closed through the host.
            public void showSuccess(JSONArray result) {
                listener.showToast("提交反馈成功");
                listener.finishPage();
            }
        }, array);
    }

    @Override
    protected void initData() {
        setTitleRes(getStringRes("gz_fragment_kefu_yjfk"));
        // The adapter starts from an empty list; onItemClick opens the picker only for an item
        // marked as the add button.
        imageAdapter = new FeedbackImageAdapter(new ArrayList<>(), getActivity());
        imageGrid.setAdapter(imageAdapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // 18 is the request code that openImagePicker uses; results for other codes are ignored.
        if (requestCode == 18 && data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                final String path = getFilePath(getActivity(), uri);
                // The resolved path must name an existing file, since the background task reads it
                // directly.
                if (TextUtils.isEmpty(path) || !new File(path).exists()) {
                    listener.showToast("未知异常，重试看看");
                    return;
                }
                File file = FileUtils.getCacheDir(getActivity().getApplicationContext(), "img_yjfk");
                if (file == null) {
                    listener.showToast("未知异常，重试看看");
                    return;
                }
                // The copy is named by the md5 of the source path, so picking the same file again
                // gives the same target path and containsPath catches the duplicate; two picks of
                // one gallery photo produce one cache file name.
                final File target = new File(file, CommonUtils.md5(path) + ".jpg");
                if (imageAdapter.containsPath(target.getPath())) {
                    listener.showToast("您已选择了这张图片");
                } else {
                    listener.showLoading();
                    // Compression runs off the main thread; doInBackground returns null when the
                    // source has vanished or compression threw, and handleResult turns null into a
                    // failure toast.
                    new AsyncTask<String, Integer, String>() {
                        @Override
                        protected String doInBackground(String... params) {
                            String s = null;
                            try {
                                File file = new File(params[0]);
                                if (file.exists()) {
                                    // Writes the compressed image to target using the values 1080
                                    // and 250; the returned string is stored as the grid item's
                                    // path.
                                    s = FileUtils.compressImage(params[0], target, 1080, 250);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return s;
                        }

                        @Override
                        protected void onPostExecute(String s) {
                            handleResult(s);
                        }

                        @Override
                        protected void onProgressUpdate(Integer... values) {
                            updateProgress(values);
                        }

                        protected void updateProgress(Integer... values) {
                            super.onProgressUpdate(values);
                        }

                        protected void handleResult(String s) {
                            super.onPostExecute(s);
                            // Skips UI updates if the fragment was detached during compression;
                            // the loading indicator is hidden before either outcome.
                            if (listener == null) {
                                return;
                            }
                            listener.hideLoading();
                            if (TextUtils.isEmpty(s)) {
                                listener.showToast("处理图片失败");
                            } else {
                                FeedbackImageItem item = new FeedbackImageItem();
                                item.setAddButton(false);
                                item.setPath(s);
                                imageAdapter.addItem(item);
                            }
                        }
                    }.execute(path);
                }
            } else {
                listener.showToast("未知异常，重试看看");
            }
        }
    }

    private void openImagePicker() {
        // Below KitKat a generic content chooser is used; from KitKat on, the gallery's external
        // images are picked directly. Both use request code 18.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            Intent chooser = Intent.createChooser(intent, "选择图片");
            startActivityForResult(chooser, 18);
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            Intent chooser = Intent.createChooser(intent, "选择图片");
            startActivityForResult(chooser, 18);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FeedbackImageItem item = (FeedbackImageItem) imageAdapter.getItem(position);
        if (item.isAddButton()) {
            openImagePicker();
        }
    }

    /**
     * 根据Uri获取文件的本地路径
     */
    private String getFilePath(Context context, Uri uri) {
        // Returns null whenever no local path can be worked out; the caller treats that as
        // failure.
        if (context == null || uri == null) {
            return null;
        }
        // Plain content and file Uris, and every Uri before KitKat, are handled in this branch;
        // document Uris from the storage, downloads and media providers go to the else branch.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || !DocumentsContract.isDocumentUri(context, uri)) {
            if ("content".equalsIgnoreCase(uri.getScheme())) {
                // 当Uri的authority是google相册时，需单独处理
                if (isGooglePhotosUri(uri)) {
                    return uri.getLastPathSegment();
                }
                // Other content Uris are resolved by reading their _data column.
                return queryDataColumn(context, uri, null, null);
            } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                return uri.getPath();
            }
        } else {
            // Document的Uri，则按照Document的处理方式处理
            if (isExternalStorageUri(uri)) {
                // 判断为外储的，分割取得的字符串，[0]:存储空间标识，[1]:存储路径
                String[] splits = DocumentsContract.getDocumentId(uri).split(":");
                // primary表示存储在主存储
                if ("primary".equalsIgnoreCase(splits[0])) {
                    // For example the id "primary:DCIM/a.jpg" becomes the external storage
                    // directory plus "/DCIM/a.jpg"; ids on other volumes fall through to null.
                    return Environment.getExternalStorageDirectory() + "/" + splits[1];
                }
            } else if (isDownloadsUri(uri)) {
                // 判断是否为下载文件
                String id = DocumentsContract.getDocumentId(uri);
                // Newer versions give ids that are not numeric: "raw:" holds the file's path, others
                // ("msf:...") are looked up on the document itself.
                if (id.startsWith("raw:")) {
                    // Drops the 4-character "raw:" prefix, so "raw:/storage/x.pdf" gives
                    // "/storage/x.pdf".
                    return id.substring(4);
                } else if (!TextUtils.isDigitsOnly(id)) {
                    return queryDataColumn(context, uri, null, null);
                }
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                return queryDataColumn(context, contentUri, null, null);
            } else if (isMediaUri(uri)) {
                // 判断是否为可处理的多媒体文件，如媒体库里面的
                String[] splits = DocumentsContract.getDocumentId(uri).split(":");
                String type = splits[0];
                Uri contentUri = null;
                if ("image".equals(type)) {
                    // 来自图库
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    // 来自视频
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    // 来自音频
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                // The part after the colon in an id like "image:123" is matched against _id, which
                // is the shared "_id" column, so the same selection serves the video and audio
                // tables; an unrecognised type leaves contentUri null.
                return queryDataColumn(context, contentUri, MediaStore.Images.Media._ID + "=?", new String[]{splits[1]});
            }
        }
        return null;
    }

    /**
     * Reads the DATA column of the first matching row and returns null if the cursor is null or
     * empty or the query throws; the finally block closes the cursor on every path, including the
     * early return.
     */
    private String queryDataColumn(Context context, Uri contentUri, String selection, String[] selectionArgs) {
        final String column = MediaStore.MediaColumns.DATA;
        String path = null;
        Cursor cursor = null;
        try {
            String[] projection = {column};
            cursor = context.getContentResolver().query(contentUri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                final int columnIndex = cursor.getColumnIndexOrThrow(column);
                path = cursor.getString(columnIndex);
                return path;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return path;
    }

    /**
     * Each of these helpers compares the Uri's authority exactly with one provider name.
     */
    private boolean isExternalStorageUri(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    private boolean isDownloadsUri(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    private boolean isMediaUri(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    private boolean isGooglePhotosUri(Uri uri) {
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }
}
