/*
 * Uploads images for an existing feed as a multipart POST. Each source file is first downscaled
 * and re-encoded as JPEG into a temporary file, the temporary files go out as parts named files[i]
 * along with the user id, and handleResponse deletes them afterwards. tempFiles is filled in
 * prepareAndExecuteRequest and read in handleResponse, so the two share state through the
 * instance. The class builds its own RestAdapter so the upload uses LongTimeoutClient.
 */
package cn.norvevik.qianlong.http.feed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import cn.norvevik.qianlong.LBApplication;
import cn.norvevik.qianlong.http.HttpRequest;
import cn.norvevik.qianlong.http.HttpResponse;
import cn.norvevik.qianlong.http.LongTimeoutClient;
import cn.norvevik.qianlong.http.upload.NoEnoughSpaceException;
import cn.norvevik.qianlong.session.AccountStore;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.utils.ImageSizeUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.PartMap;
import retrofit.http.Path;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

public class FeedLiveImagesPostRequest extends HttpRequest<FeedLiveImagesPostRequest.FeedLiveImagesPostResponse> {

	/**
	 * Target for the shorter side; the longer side is scaled to keep the aspect ratio. Being
	 * public and non-final, a change affects every later upload.
	 */
	public static int IMAGE_MAX_WIDTH = 480;
	public static int IMAGE_MAX_HEIGHT = 480;

	private final int feedId;

	private Map<String, File> files;

	private File[] tempFiles;

	public FeedLiveImagesPostRequest(int feedId, Map<String, File> files) {
		this.feedId = feedId;
		this.files = files;
	}

	@Override
	protected FeedLiveImagesPostResponse prepareAndExecuteRequest() {

		Map<String, TypedString> params = new HashMap<String, TypedString>();
		int userId = AccountStore.getInstance().getUserId();
		params.put("userId", new TypedString("" + userId));

		Map<String, TypedFile> files = new HashMap<String, TypedFile>();
		if (this.files != null) {

			// One slot per source file; a slot stays null when compression returned null.
			tempFiles = new File[this.files.size()];

			int i = 0;
			for (File file1 : this.files.values()) {
				tempFiles[i] = compressImage(file1);
				if(tempFiles[i] != null) {
					// The index counts source files, so a failed file leaves a gap in the part
					// names, such as files[0] and files[2].
					files.put("files[" + i + "]", new TypedFile("image/jpeg",
							tempFiles[i]));
				}

				i++;
			}
		}

		return getRestAdapter().create(FeedLiveImagesPostInterface.class)
				.getResponse(feedId, params, files);
	}

	@Override
	public void handleResponse(FeedLiveImagesPostResponse response) {
		super.handleResponse(response);

		// Runs after the base handling and removes the temporary files that were created.
		if (tempFiles != null) {
			for (int i = 0; i < tempFiles.length; i++) {
				if (tempFiles[i] != null) {
					tempFiles[i].delete();
				}
			}
		}
	}

	private File compressImage(File imageFile) {
		// 获得图片的宽高
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		// With inJustDecodeBounds set only the dimensions are read, no pixels.
		BitmapFactory.decodeFile(imageFile.getAbsolutePath(), opt);

		final ImageSize imageSize = new ImageSize(opt.outWidth, opt.outHeight);
		int imgWidth = IMAGE_MAX_WIDTH;
		int imgHeight = IMAGE_MAX_HEIGHT;

		Log.i("Retrofit", "宽高:" + opt.outWidth + "," + opt.outHeight);
		// 保持长宽比缩小Bitmap
		if (opt.outWidth > opt.outHeight) {
			imgWidth = opt.outWidth * imgHeight / opt.outHeight;
		} else {
			imgHeight = opt.outHeight * imgWidth / opt.outWidth;
		}

		// The sample size drives inSampleSize, which makes BitmapFactory decode a subsampled
		// image, so the result only approximates the target size.
		final int simpleSize = ImageSizeUtils.computeImageSampleSize(
				imageSize, new ImageSize(imgWidth, imgHeight),
				ViewScaleType.FIT_INSIDE, false);
		Log.i("Retrofit", "压缩比率:" + simpleSize);

		opt.inJustDecodeBounds = false;
		opt.inSampleSize = simpleSize;

		Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), opt);

		//将缩放处理后的图片保存到本地
		File tempFile;
		File AppFiles = LBApplication.instance.getFilesDir();
		long fileSize = imageFile.length();
		long availableCapacity = AppFiles.getFreeSpace();
		Log.i("Retrofit", "bitmapCapacity:" + fileSize + " byte  availableCapacity:" + availableCapacity + " byte");
		// Five times the source file size must be free; otherwise the external pictures directory
		// is tried, and if it also lacks that room NoEnoughSpaceException propagates out of
		// prepareAndExecuteRequest.
		if (fileSize*5 > availableCapacity) {
			AppFiles = LBApplication.instance.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
			availableCapacity = AppFiles.getFreeSpace();
			Log.i("Retrofit", "bitmapCapacity:" + fileSize + " byte  " + "availableCapacity:" + availableCapacity
					+ "byte");
		}

		if (fileSize*5 > availableCapacity) {
			throw new NoEnoughSpaceException("没有足够的磁盘空间压缩图片");
		} else {
			// Named after the current time in milliseconds with a .jpg suffix.
			tempFile = new File(AppFiles, System.currentTimeMillis() + ".jpg");
			try {
				tempFile.createNewFile();

				BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(tempFile));
				// Quality 100 is used, so the size reduction comes from subsampling alone.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.close();

				bitmap.recycle();
				Log.i("Retrofit", "压缩图片成功!");
			} catch (FileNotFoundException e) {
				if (bitmap != null) {
					bitmap.recycle();
				}
				// On this failure the method returns null, which the caller skips when building
				// parts.
				tempFile.delete();
				tempFile = null;
				e.printStackTrace();
			} catch (IOException e) {
				tempFile = null;
				e.printStackTrace();
			}

			return tempFile;
		}
	}

	@Override
	protected RestAdapter getRestAdapter() {
		// Built fresh on each call with full logging and LongTimeoutClient; the auth interceptor
		// is added only when needAuthorized() returns true.
		final RestAdapter.Builder restAdapterBuilder = new RestAdapter.Builder()
				.setErrorHandler(createErrorHandler())
				.setLogLevel(RestAdapter.LogLevel.FULL)
				.setConverter(new GsonConverter(GSON))
				.setClient(new LongTimeoutClient()).setEndpoint(ENDPOINT);
		if (needAuthorized()) {
			restAdapterBuilder.setRequestInterceptor(createRequestInterceptor());
		}
		return restAdapterBuilder.build();
	}


	public interface FeedLiveImagesPostInterface {
		@Multipart
		@POST("/feed/upload/{publishId}")
		FeedLiveImagesPostResponse getResponse(
				@Path("publishId") int publishId,
				@PartMap Map<String, TypedString> params,
				@PartMap Map<String, TypedFile> files);
	}

	public static class FeedLiveImagesPostResponse extends HttpResponse {



	}

	@Override
	public String toString() {
		return "FeedLiveImagesPostRequest{" +
				"feedId=" + feedId +
				", files=" + files +
				", tempFiles=" + Arrays.toString(tempFiles) +
				'}';
	}
}
