package cn.norvevik.qianlong.http.user;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import cn.norvevik.qianlong.LBApplication;
import cn.norvevik.qianlong.model.User;
import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.http.HttpRequest;
import cn.norvevik.qianlong.http.HttpResponse;
import cn.norvevik.qianlong.http.LongTimeoutClient;
import cn.norvevik.qianlong.http.upload.NoEnoughSpaceException;

import com.activeandroid.Cache;
import com.activeandroid.content.ContentProvider;
import com.activeandroid.query.Update;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.utils.ImageSizeUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.mime.TypedFile;

public class AvatarUpdateRequest extends HttpRequest<AvatarUpdateRequest.AvatarUpdateResponse> {

    /**
     * Filled from AccountStore when the request is sent, not in the constructor.
     */
    int userId;
    File fileToUpload;
    /**
     * Temporary compressed copy; when it is null or deleted, the original file is uploaded.
     */
    private File tempFile;

    /**
     * 图片缩放后的最大宽度
     */
    public static int IMAGE_MAX_WIDTH = 480;

    /**
     * 图片缩放后的最大高度
     */
    public static int IMAGE_MAX_HEIGHT = 480;

    public AvatarUpdateRequest(File file) {
        this.fileToUpload = file;
    }

    @Override
    protected AvatarUpdateResponse prepareAndExecuteRequest() {
        userId = AccountStore.getInstance().getUserId();
        AvatarUpdateInterface aui = getRestAdapter().create(AvatarUpdateInterface.class);
        // Every file is treated as an image here; there is no extension check.
        compressImage();

        // The same userId goes into the path, so the avatar is stored for the account read above.
        return aui.getResponse(tempFile != null && tempFile.exists() ? new TypedFile("image/*", tempFile) : new TypedFile("image/*", fileToUpload), userId);
    }

    @Override
    protected RestAdapter getRestAdapter() {
        
        RestAdapter.Builder builder = new RestAdapter.Builder()
                .setErrorHandler(createErrorHandler())
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .setConverter(new GsonConverter(GSON))
                .setClient(new LongTimeoutClient())
                .setEndpoint(ENDPOINT);

        if (needAuthorized()) {
            builder = builder.setRequestInterceptor(createRequestInterceptor());
        }

        return builder.build();
    }

    @Override
    public void handleResponse(AvatarUpdateResponse response) {
        // Removes the compressed copy as soon as any response arrives.
        if (tempFile != null) {
            tempFile.delete();
        }
        super.handleResponse(response);
    }

    private void compressImage() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileToUpload.getAbsolutePath(), options);

        ImageSize realImageSize = new ImageSize(options.outWidth, options.outHeight);
        ImageSize targetImageSize = null; // 缩放到的目标尺寸
        // Worked example: 1200x900 gives a 640x480 target (480*1200/900) and 900x1200 gives
        // 480x640, so the shorter side always goes to 480.
        if (options.outWidth > options.outHeight) {// 如果是横图
            targetImageSize = new ImageSize(IMAGE_MAX_HEIGHT * options.outWidth / options.outHeight, IMAGE_MAX_HEIGHT);
        } else {// 如果是竖图
            targetImageSize = new ImageSize(IMAGE_MAX_WIDTH, IMAGE_MAX_WIDTH * options.outHeight / options.outWidth);
        }
        // 计算缩放比率
        int ratio = ImageSizeUtils.computeImageSampleSize(realImageSize, targetImageSize, ViewScaleType.FIT_INSIDE, false);
        Log.i("Retrofit", "压缩比率:" + ratio);
        // 开始压缩图片
        options.inJustDecodeBounds = false;// 设置为false会加载图片
        // The library's sample size makes the next decode subsample the pixels while loading.
        options.inSampleSize = ratio;// 设置压缩比率
        Bitmap bitmap = BitmapFactory.decodeFile(fileToUpload.getAbsolutePath(), options);

        // 将压缩好的图片放到指定目录中
        File tempImgDir = LBApplication.instance.getFilesDir();// 首先检查内部存储器的空间是否足够
        // The check multiplies the original file length by five: a 1,000,000 byte file needs at
        // least 5,000,000 bytes free.
        long bitmapCapacity = fileToUpload.length();// 原文件大小
        long availableCapacity = tempImgDir.getFreeSpace();// 剩余的存储空间
        Log.i("Retrofit", "bitmapCapacity:" + bitmapCapacity + " byte  availableCapacity:" + availableCapacity + " byte");
        if (bitmapCapacity * 5 > availableCapacity) {// 如果空间不够，则尝试把File存放到外部存储设备
            // When external storage is unavailable, the internal directory and its free space are
            // kept, and the second check below decides.
            File externalDir = LBApplication.instance.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if (externalDir != null) {
                tempImgDir = externalDir;
                availableCapacity = tempImgDir.getFreeSpace();// 剩余的存储空间
            }
            Log.i("Retrofit", "bitmapCapacity:" + bitmapCapacity + " byte  availableCapacity:" + availableCapacity + "byte");
        }
        if (bitmapCapacity * 5 > availableCapacity) {// 需要原文件5倍大小的空间
            throw new NoEnoughSpaceException("没有足够的磁盘空间压缩图片");
        }
        // Named by the current time in milliseconds, under whichever directory passed the check.
        tempFile = new File(tempImgDir, System.currentTimeMillis() + ".jpg");
        try {
            tempFile.createNewFile();
            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(tempFile));
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } finally {
                out.close();
            }
            bitmap.recycle();
            Log.i("Retrofit", "压缩图片成功!");
        } catch (Exception e) {
            // Failures are logged and the partial file is deleted, so prepareAndExecuteRequest
            // falls back to the original file.
            e.printStackTrace();
            tempFile.delete();
        }
    }

    @Override
    protected void onSuccess(AvatarUpdateResponse response) {
        // Only a zero errcode changes local data, and the user id is read again from AccountStore.
        if (response.errcode == 0) {
            int userId = AccountStore.getInstance().getUserId();
            // Two separate updates on the same row: first the portrait, then
            // user_info_completeness from infoPercent.
            new Update(User.class).set("user_portrait=?", response.portrait)
                  .where("user_user_id=" + userId).execute();

            new Update(User.class).set("user_info_completeness=" + response.infoPercent)
                    .where("user_user_id=" + userId).execute();

            // Notifying the User content URI lets observers of that table reload the new avatar.
            Cache.getContext().getContentResolver().notifyChange(ContentProvider.createUri(User.class, null), null);
        }
    }

    public static class AvatarUpdateResponse extends HttpResponse {
        public String portrait;
        public int infoPercent;
    }

    public interface AvatarUpdateInterface {
        @Multipart
        @POST("/v2/member/avatar/{userId}")
        AvatarUpdateResponse getResponse(@Part("file") TypedFile file, @Path("userId") int userId);
    }
}
