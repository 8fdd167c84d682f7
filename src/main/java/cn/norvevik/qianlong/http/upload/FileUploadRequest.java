/*
 * Uploads one file as a multipart POST to /upload and returns the parsed reply tagged with the
 * caller's token. prepareAndExecuteRequest checks that the file exists, shrinks any file not
 * ending in .amr into a temporary JPEG through compressImage, and sends that copy when it was
 * written, else the original. execute turns the two local exceptions into an errcode -1 response.
 * handleResponse stamps the token and deletes the temporary file, and onFailure shows errmsg as a
 * toast. tempFile is the state shared by compression, sending and cleanup.
 */
package cn.norvevik.qianlong.http.upload;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import cn.norvevik.qianlong.LBApplication;
import cn.norvevik.qianlong.http.HttpRequest;
import cn.norvevik.qianlong.http.HttpResponse;
import cn.norvevik.qianlong.http.LongTimeoutClient;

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
import retrofit.mime.TypedFile;

public class FileUploadRequest extends HttpRequest<FileUploadRequest.FileUploadResponse> {
  private final File file;

  private final String token;

  /**
   * Set by compressImage; when it is null or has been deleted, the original file is sent instead.
   */
  private File tempFile;

  /** 图片缩放后的最大宽度 */
  public static int IMAGE_MAX_WIDTH = 480;

  /** 图片缩放后的最大高度 */
  public static int IMAGE_MAX_HEIGHT = 480;

  /**
   * The token is never sent to the server; it is only copied onto the response so callers can
   * match replies to uploads.
   */
  public FileUploadRequest(String token, File file) {

    this.token = token;
    this.file = file;
  }

  @Override
  protected FileUploadResponse prepareAndExecuteRequest() {
    // Thrown here so that execute can report it as an errcode -1 response.
    if (!file.exists()) {
      throw new FileNotFoundException("找不到文件!!");
    }
    // The check is case-sensitive, and every other name, whatever its real type, goes through
    // image compression.
    if (!file.getName().endsWith(".amr")) {
      Log.i("Retrofit", "这是一张图片");
      compressImage();
    }
    // The compressed copy is used only if compressImage created it and it still exists, because a
    // failed write deletes it.
    return getRestAdapter().create(FileUploadInterface.class)
        .getResponse(tempFile != null && tempFile.exists() ? new TypedFile(
            "application/octet-stream", tempFile) : new TypedFile("application/octet-stream", file));
  }

  private void compressImage() {
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(file.getAbsolutePath(), options);

    ImageSize realImageSize = new ImageSize(options.outWidth, options.outHeight);
    ImageSize targetImageSize = null;// 缩放到的目标尺寸
    // The shorter side is scaled to 480 and the longer side kept in proportion: a 4000x3000 image
    // gets a 640x480 target (480*4000/3000), and a 3000x4000 image gets 480x640.
    if (options.outWidth > options.outHeight) {// 如果是横图
      targetImageSize =
          new ImageSize(IMAGE_MAX_HEIGHT * options.outWidth / options.outHeight, IMAGE_MAX_HEIGHT);
    } else {// 如果是竖图
      targetImageSize =
          new ImageSize(IMAGE_MAX_WIDTH, IMAGE_MAX_WIDTH * options.outHeight / options.outWidth);
    }
    // 计算缩放比率
    int ratio =
        ImageSizeUtils.computeImageSampleSize(realImageSize, targetImageSize, ViewScaleType.FIT_INSIDE,
            false);
    Log.i("Retrofit", "压缩比率:" + ratio);
    // 开始压缩图片
    options.inJustDecodeBounds = false;// 设置为false会加载图片
    // The library's sample size makes this second decode subsample while loading, which is where
    // the pixel count drops.
    options.inSampleSize = ratio;// 设置压缩比率
    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);

    // 将压缩好的图片放到指定目录中
    File tempImgDir = LBApplication.instance.getFilesDir();// 首先检查内部存储器的空间是否足够
    // Space is judged from the original file length, not the decoded bitmap: a 2,000,000 byte file
    // needs at least 10,000,000 bytes free in the chosen directory.
    long bitmapCapacity = file.length();// 原文件大小
    long availableCapacity = tempImgDir.getFreeSpace();// 剩余的存储空间
    Log.i("Retrofit", "bitmapCapacity:" + bitmapCapacity + " byte  availableCapacity:"
        + availableCapacity + " byte");
    if (bitmapCapacity * 5 > availableCapacity) {// 如果空间不够，则尝试把File存放到外部存储设备
      tempImgDir =
          LBApplication.instance.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
      // If no external files directory is available, compression ends with NoEnoughSpaceException
      // instead of staying on internal storage.
      if (tempImgDir == null) {
        throw new NoEnoughSpaceException("没有足够的磁盘空间压缩图片");
      }
      availableCapacity = tempImgDir.getFreeSpace();// 剩余的存储空间
      Log.i("Retrofit", "bitmapCapacity:" + bitmapCapacity + " byte  availableCapacity:"
          + availableCapacity + "byte");
    }
    if (bitmapCapacity * 5 > availableCapacity) {// 需要原文件5倍大小的空间
      throw new NoEnoughSpaceException("没有足够的磁盘空间压缩图片");
    }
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
      // Write failures are only logged; the partial file is deleted, so prepareAndExecuteRequest
      // falls back to the original file.
      e.printStackTrace();
      tempFile.delete();
    }
  }

  @Override
  public void execute() {
    // If either local exception escapes super.execute(), a built response carrying the exception
    // message goes through handleResponse, so the temporary file is still deleted and the error
    // takes the normal response path.
    try {
      super.execute();
    } catch (NoEnoughSpaceException e) {
      FileUploadResponse response = new FileUploadResponse();
      response.errcode = -1;
      response.errmsg = e.getMessage();
      response.token = token;
      handleResponse(response);
    } catch (FileNotFoundException e) {
      FileUploadResponse response = new FileUploadResponse();
      response.errcode = -1;
      response.errmsg = e.getMessage();
      response.token = token;
      handleResponse(response);
    }
  }

  @Override
  protected RestAdapter getRestAdapter() {
    // A new adapter is built for every call, with LongTimeoutClient and full logging; the auth
    // interceptor is added only when needAuthorized() holds.
    RestAdapter.Builder builder = new RestAdapter.Builder()
        .setErrorHandler(createErrorHandler()).setLogLevel(RestAdapter.LogLevel.FULL)
        .setConverter(new GsonConverter(GSON)).setClient(new LongTimeoutClient())
        .setEndpoint(ENDPOINT);

    if (needAuthorized()) {
      builder = builder.setRequestInterceptor(createRequestInterceptor());
    }

    return builder.build();
  }

  @Override
  public void handleResponse(FileUploadResponse response) {
    // Stamps the caller's token on every response, whether parsed or built in execute, before
    // cleanup and the hand-off to the base class.
    response.token = token;
    if (tempFile != null) {
      tempFile.delete();
    }
    super.handleResponse(response);
  }

  @Override
  protected void onFailure(final FileUploadResponse response) {

    // Posted to the main looper so the Toast is created on the UI thread, whatever thread reports
    // the failure.
    Handler h = new Handler(Looper.getMainLooper());
    h.post(new Runnable() {

      @Override
      public void run() {
        Toast.makeText(LBApplication.instance, response.errmsg, Toast.LENGTH_SHORT).show();
      }
    });

  }

  /**
   * 上传返回结果包装类
   *
   */
  public static class FileUploadResponse extends HttpResponse {

    /**
     * 请求时传入的token值
     */
    public String token;

    /**
     * 原图URL
     */
    public String url;

    /**
     * 缩略图URL
     */
    public String tburl;

    public long ts;

    /**
     * 宽度
     */
    public int w;

    /**
     * 高度
     */
    public int h;

  }

  /**
   * 文件上传请求接口
   *
   */
  public interface FileUploadInterface {

    @Multipart
    @POST("/upload")
    FileUploadResponse getResponse(@Part("file") TypedFile file);
  }

}
