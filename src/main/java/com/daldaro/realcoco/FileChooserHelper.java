/*
 * Lets a web page get an image from the camera or the gallery, posts it to a server URL, and hands
 * the server's reply back to the page. Callers first obtain the shared instance through
 * getInstance, which rebinds the current activity and WebView. openImageChooser stores the upload
 * URL and a camera target file, then launches the chooser. When the result comes back, the caller
 * passes the picked Uri to startUpload. startUpload resolves the Uri to a File, derives its
 * extension, shows a progress dialog and calls uploadFile, which Base64-encodes the file, sends a
 * form POST through the shared Volley queue and passes the quoted reply to the page's callback.
 */
package com.daldaro.realcoco;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FileChooserHelper {

    /**
     * The activity is static, so each getInstance call replaces the activity used by every later
     * step, including listeners of requests that are already queued.
     */
    private static FileChooserHelper instance;
    private static Activity activity;

    private WebView webView;
    private Dialog progressDialog;

    /**
     * Upload URL saved by openImageChooser and used by uploadFile as the POST target; it is
     * cleared only after a successful response.
     */
    private String pendingPath;
    /**
     * File the camera app writes to; startUpload prefers it over the chooser result once it has a
     * nonzero length.
     */
    private File captureFile;

    private FileChooserHelper(Activity activity) {
        FileChooserHelper.activity = activity;
    }

    /**
     * The WebView is overwritten even when the existing instance is reused, so upload results
     * always go to the most recent caller's page.
     */
    public final static FileChooserHelper getInstance(Activity activity, WebView webView) {
        FileChooserHelper.activity = activity;

        if (instance == null) {
            instance = new FileChooserHelper(activity);
        }
        instance.webView = webView;
        return instance;
    }

    public final void resetPendingPath() {
        pendingPath = null;
    }

    /*** 이미지를 카메라로 찍거나 갤러리에서 선택한다. */
    public final void openImageChooser(String camera_path) {
        pendingPath = camera_path;
        // mkdirs creates the app-named folder under the public Pictures directory when it is
        // missing; the photo name carries the current millisecond time, as in IMG_<millis>.jpg.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), activity.getString(R.string.app_name));
        dir.mkdirs();
        captureFile = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra("return-data", true);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", captureFile) : Uri.fromFile(captureFile));

        Intent galleryIntent = new Intent();
        galleryIntent.setAction(Intent.ACTION_PICK);
        galleryIntent.setType("image/*");

        // The gallery pick is the chooser's main target and the camera intent is added as an
        // initial option, so both choices appear in one list.
        Intent chooserIntent = Intent.createChooser(galleryIntent, activity.getString(R.string.file_choose));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{cameraIntent});

        // The result is delivered to the hosting activity's onActivityResult with this request
        // code.
        activity.startActivityForResult(chooserIntent, 10002);
    }

    /*** 이미지 업로드 시작 */
    public final void startUpload(Uri resultSrc) {
        // A nonzero-length capture file means a photo was taken, so its file Uri replaces whatever
        // the chooser returned; a missing or empty file falls back to resultSrc.
        if (captureFile != null && captureFile.length() > 0) resultSrc = Uri.fromFile(captureFile); // 카메라로 찍은 사진
        // Without a photo or a picked Uri, no dialog is shown and nothing is sent.
        if (resultSrc == null) return;

        File saveFile = getFileFromUri(resultSrc);

        // The extension is read from the original Uri, not from the resolved File, so the content
        // resolver's MIME type can be used.
        String extension = getFileExtension(resultSrc);

        // 로딩 시작
        progressDialog = new Dialog(activity, R.style.NewDialog);
        final View inflate = LayoutInflater.from(activity).inflate(R.layout.progress_circle, null);
        progressDialog.setContentView(inflate);
        progressDialog.show();

        uploadFile(saveFile, extension);
    }

    @SuppressLint("NewApi")
    private void uploadFile(File saveFile, String type) {

        final String filePath = saveFile.toString();
        // A path starting with http: or https: is sent as-is in place of the file contents; any
        // other path is read and Base64-encoded, and a null result means the read failed.
        final String fileData = !filePath.startsWith("https:") && !filePath.startsWith("http:")
            ? encodeFileToBase64(saveFile) : filePath;
        // On an encoding failure the dialog closes and an error toast is shown, and no request is
        // queued.
        if (fileData == null) {
            progressDialog.dismiss();
            Toast.makeText(activity, activity.getString(R.string.toast_msg_issue_fail), Toast.LENGTH_LONG).show();
            return;
        }

        StringRequest sendRequest = new StringRequest(Request.Method.POST, pendingPath,
            new Response.Listener<String>() {
                @Override
                public void onResponse(final String s) {

                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss(); //로딩종료
                    }

                    // evaluateJavascript needs KitKat, so older versions go through a javascript:
                    // URL; JSONObject.quote turns the reply into a valid JS string literal, e.g.
                    // ok"x becomes "ok\"x".
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        webView.loadUrl("javascript:byapps_fileChooser_callback(" + JSONObject.quote(s) + ");");
                    } else {

                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                webView.evaluateJavascript("byapps_fileChooser_callback(" + JSONObject.quote(s) + ")", null);
                            }
                        });
                    }

                    // After an error the URL is kept, because only the success path clears it.
                    resetPendingPath();
                }
            },
            new Response.ErrorListener(){
                @Override
                public void onErrorResponse(VolleyError error) {

                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss(); //로딩종료
                    }

                    Toast.makeText(activity, activity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
                }
            }
        ) {

            //헤더
            @Override
            public Map<String,String> getHeaders(){
                // Volley URL-encodes the getParams map into the POST body: type is an extension
                // such as jpg, and data is the Base64 text or the URL.
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
            //파라미터
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                map.put("type", type);
                map.put("data", fileData);

                return map;
            }
        };
        RequestManager.getInstance(activity).getRequestQueue().add(sendRequest);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private File getFileFromUri(Uri resultSrc) {
        // Resolves the Uri to a filesystem path by reading the media store's DATA column.
        File extractFile = new File("");

        if (resultSrc.getPath().contains(":") && "com.android.providers.media.documents".equals(resultSrc.getAuthority())) {
            // 카메라 촬영, 선택 이미지
            String wholeID = DocumentsContract.getDocumentId(resultSrc);
            // Document ids from the media documents provider look like image:42, so the part after
            // the colon is the _ID queried in external images.
            String id = wholeID.split(":")[1];
            String[] column = {MediaStore.Images.Media.DATA};
            String sel = MediaStore.Images.Media._ID + "=?";
            Cursor cursor = activity.getContentResolver().
                query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    column, sel, new String[]{id}, null);
            String filePath = "";
            int columnIndex = cursor.getColumnIndex(column[0]);
            // If no row matches, the path stays empty.
            if (cursor.moveToFirst()) {
                filePath = cursor.getString(columnIndex);
            }
            cursor.close();
            extractFile = new File(filePath);
        } else {

            String[] projection = { MediaStore.Images.Media.DATA };

            // content Uris are queried directly for DATA; any other scheme, such as the camera
            // file Uri from startUpload, uses its path as-is.
            if (resultSrc.getScheme().equalsIgnoreCase("content")) {
                // content 형식의 uri 에서 file 관련 정보 가져오기
                Cursor cursor = activity.getContentResolver().query(resultSrc, projection, null, null, null);
                if(cursor.moveToFirst()){
                    int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    extractFile = new File(cursor.getString(column_index));
                }
                cursor.close();
            } else {
                extractFile = new File(resultSrc.getPath());
            }
        }

        return extractFile;
    }

    // BASE64에 파일 extension을 실어서 보내기 위해
    public String getFileExtension(Uri file) {
        ContentResolver contentResolver = activity.getContentResolver();
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();

        // Return file Extension
        String extension = mimeTypeMap.getExtensionFromMimeType(contentResolver.getType(file));
        // When the resolver has no MIME type, as for file Uris, the extension is taken from the
        // Uri string; image/jpeg maps to jpeg, which is normalized to jpg below.
        if (extension == null) extension = MimeTypeMap.getFileExtensionFromUrl(file.toString());

        // jpeg 는 jpg 로 변환
        if (extension.equals("jpeg")) { extension = "jpg"; }

        return extension;
    }

    // resultSrc(파일) BASE64 인코딩
    public String encodeFileToBase64(File resultSrc) {

        String fileData = new String();
        InputStream inputStream = null;
        ByteArrayOutputStream out = null;

        try {
            inputStream = new FileInputStream(resultSrc);

            out = new ByteArrayOutputStream();

            int read = 0;
            byte[] bytes = new byte[1024];

            while ((read = inputStream.read(bytes)) != -1) {
                out.write(bytes, 0, read);
            }

            byte[] binaryData = out.toByteArray();

            fileData = new String(Base64.encodeToString(binaryData, Base64.NO_WRAP));

        } catch (IOException ioe) {
            ioe.printStackTrace();
            // A null return on a read or close failure makes uploadFile abort with a toast.
            return null;
        } finally {
            try {
                inputStream.close();
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        return fileData;
    }
}
