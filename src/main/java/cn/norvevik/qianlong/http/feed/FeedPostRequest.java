/*
 * Publishes one feed entry for the current account as a multipart POST. Setters store optional
 * text fields and image files. prepareAndExecuteRequest turns each non-null field into a string
 * part and always adds orgId, userId and type. Each image is first re-encoded as a downsampled
 * JPEG in app storage. Those JPEGs are kept in tempFiles, and handleResponse deletes them, so
 * cleanup only happens if handleResponse runs after prepareAndExecuteRequest on the same instance;
 * before that tempFiles is null and nothing is deleted.
 */
package cn.norvevik.qianlong.http.feed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import cn.norvevik.qianlong.LBApplication;
import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.http.HttpRequest;
import cn.norvevik.qianlong.http.HttpResponse;
import cn.norvevik.qianlong.http.LongTimeoutClient;
import cn.norvevik.qianlong.http.upload.NoEnoughSpaceException;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.utils.ImageSizeUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.PartMap;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

public class FeedPostRequest extends HttpRequest<FeedPostRequest.FeedPostResponse> {

	/**
	 * Target for the shorter side of each compressed image. compressImage scales the longer side
	 * to keep the aspect ratio, so these values are not a cap on both sides. Both are public and
	 * non-final, so changing them affects every request.
	 */
	public static int IMAGE_MAX_WIDTH = 480;
	public static int IMAGE_MAX_HEIGHT = 480;
	/**
	 * Sent as the "type" part on every request and fixed at construction.
	 */
	private final int type;
	private String title;
	/**
	 * Epoch milliseconds, turned into java.sql.Timestamp strings when sent.
	 */
	private Long startTime;
	private Long endTime;
	private String location;
	private String content;
	private String linkTitle;
	private String linkURL; 
	private String linkDesc;
	private String linkImage;
	/**
	 * Only the values are read. They are uploaded in the map's iteration order as parts named
	 * files[0], files[1], and so on.
	 */
	private Map<String, File> files;
    /**
     * One slot per entry of files. A slot stays null when that image could not be decoded or
     * written.
     */
    private File[] tempFiles;

	/**
	 * Each non-null argument becomes its own part. linkURL is sent as "linkUrl" and linkDesc as
	 * "linkDescription".
	 */
	public void setURLLinkInfo(String linkTitle, String linkURL, String linkDesc, String linkImage) {
		this.linkTitle = linkTitle;
		this.linkURL = linkURL;
		this.linkDesc = linkDesc;
		this.linkImage = linkImage;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * The three values travel together: if any one of them is null, none of them is sent.
	 */
	public void setTimeAndLocation(Long startTime, Long endTime, String location){
		this.startTime = startTime;
		this.endTime = endTime;
		this.location = location;
	}
	
	public void setContent(String content) {
		this.content = content;
	}
	
	public void setFiles(Map<String, File> files) {
		this.files = files;
	}

	public FeedPostRequest(int type) {
		this.type = type;
	}

	@Override
	protected FeedPostResponse prepareAndExecuteRequest() {
		FeedPostInterface intf = getRestAdapter().create(FeedPostInterface.class);

		Map<String, TypedString> params = new HashMap<String, TypedString>();
		int orgId = AccountStore.getInstance().getOrgId();
		int userId = AccountStore.getInstance().getUserId();
		params.put("orgId", new TypedString("" + orgId));
		params.put("userId", new TypedString("" + userId));
		params.put("type", new TypedString("" + type));

		if (title != null) {
			params.put("title", new TypedString(title));
		}
		
		if (startTime != null && endTime != null && location != null) {
			// Timestamp.toString gives the JDBC escape form yyyy-mm-dd hh:mm:ss.f in the device's
			// default time zone.
			params.put("startTime", new TypedString(new Timestamp(startTime).toString()));	
			params.put("endTime", new TypedString(new Timestamp(endTime).toString()));
			params.put("location", new TypedString(location));
		}
		
		if (content != null) {
			params.put("content", new TypedString(content));
		}
		
		if (linkTitle != null) {
			params.put("linkTitle", new TypedString(linkTitle));
		}
		if (linkURL != null) {
			params.put("linkUrl", new TypedString(linkURL));
		}

		if (linkDesc != null) {
			params.put("linkDescription", new TypedString(linkDesc));
		}
		if (linkImage != null) {
			params.put("linkImage", new TypedString(linkImage));
		}

		Map<String, TypedFile> typedFiles = new HashMap<String, TypedFile>();
		if (files != null) {
            // Part indices follow the loop counter, not the number of images that succeeded. If
            // the second of three images fails, the parts are files[0] and files[2].
            tempFiles = new File[files.size()];

            int i = 0;
			for (File file : files.values()) {
                // May throw NoEnoughSpaceException, which ends the request before anything is
                // sent.
                tempFiles[i] = compressImage(file);

                if (tempFiles[i] != null) {
                    typedFiles.put("files[" + i + "]", new TypedFile("image/jpeg", tempFiles[i]));
                }

                i++;
			}
		}
		Log.d(getClass().getSimpleName(), "typedfiles" + typedFiles);

		return intf.getResponse(params, typedFiles);
	}

    @Override
    public void handleResponse(FeedPostResponse response) {
        // The parent handling runs first, then the temporary JPEGs are removed from storage.
        super.handleResponse(response);

        if (this.tempFiles != null) {
            for (int i=0; i<tempFiles.length; i++) {
                if (tempFiles[i] != null) {
                    tempFiles[i].delete();
                }
            }
        }
    }


    /**
     * Decodes the image twice: once for its size, once downsampled. It then writes a JPEG file and
     * returns it, or returns null if the image can't be decoded or written.
     */
    private File compressImage(File imageFile) {
        BitmapFactory.Options opitons = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        opitons.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageFile.getAbsolutePath(), opitons);

        ImageSize originalImageSize = new ImageSize(opitons.outWidth, opitons.outHeight);
        int targetWidth = IMAGE_MAX_WIDTH;
        int targetHeight = IMAGE_MAX_HEIGHT;
        // Example: 1920x1080 gives targetWidth 1920*480/1080 = 853 and targetHeight 480. 1080x1920
        // gives 480x853.
        if (opitons.outWidth > opitons.outHeight) {
            targetWidth = opitons.outWidth * targetHeight / opitons.outHeight;
        } else {
            targetHeight = opitons.outHeight * targetWidth / opitons.outWidth;
        }

        ImageSize targetSize = new ImageSize(targetWidth, targetHeight);
        // The helper from Universal Image Loader picks the sample size for FIT_INSIDE scaling;
        // false means it is not limited to powers of two.
        int sampleSize = ImageSizeUtils.computeImageSampleSize(originalImageSize, targetSize, ViewScaleType.FIT_INSIDE, false);

        Log.i("Retrofit", "压缩比率:" + sampleSize);

        opitons.inJustDecodeBounds = false;
        opitons.inSampleSize = sampleSize;
        Bitmap bb = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), opitons);
        // Null means the file is not a decodable image; the caller then skips it.
        if (bb == null) {
            return null;
        }
        File dir = LBApplication.instance.getFilesDir();
        // Uses the original file size as the estimate and needs five times that much free space. A
        // 2 MB file needs 10 MB free.
        long bitmapCapacity = imageFile.length();

        long availableCapacity = dir.getFreeSpace();
        Log.i("Retrofit", "bitmapCapacity:" + bitmapCapacity + " byte  availableCapacity:" + availableCapacity + " byte");

        if (bitmapCapacity * 5 > availableCapacity) {
            // Falls back to the app's external Pictures directory when internal storage is too
            // full.
            dir = LBApplication.instance.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            availableCapacity = dir.getFreeSpace();
            Log.i("Retrofit", "bitmapCapacity:" + bitmapCapacity + " byte  availableCapacity:" + availableCapacity + "byte");
        }
        if (bitmapCapacity * 5 <= availableCapacity) {
            File f = new File(dir, System.currentTimeMillis() + ".jpg");
            try {
                f.createNewFile();
                BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(f));
                try {
                    // Quality 100, so the size reduction comes only from sampling.
                    bb.compress(Bitmap.CompressFormat.JPEG, 100, out);
                } finally {
                    // Closing in finally releases the stream even when compress throws.
                    out.close();
                }
                bb.recycle();
                Log.i("Retrofit", "压缩图片成功!");
                return f;
            } catch (FileNotFoundException e) {
                // On an I/O failure the method returns null, so this image is left out of the
                // upload.
                f = null;
                e.printStackTrace();
            } catch (IOException e) {
                f = null;
                e.printStackTrace();
            }

            return f;
        }

        // Reached only when neither directory has five times the original file size free.
        throw new NoEnoughSpaceException("没有足够的磁盘空间压缩图片");
    }


    @Override
    protected RestAdapter getRestAdapter() {
        // Builds a new adapter on every call, with full logging, the shared Gson converter and
        // LongTimeoutClient for slow uploads.
        RestAdapter.Builder builder = new RestAdapter.Builder()
                .setErrorHandler(createErrorHandler())               
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .setConverter(new GsonConverter(GSON))
                .setClient(new LongTimeoutClient())
                .setEndpoint(ENDPOINT);
        // The auth interceptor is added only when needAuthorized() says so.
        if (needAuthorized()) {
            builder.setRequestInterceptor(createRequestInterceptor());
        }
        return builder.build();
    }
    
	@Override
	public String toString() {
		return "FeedPostRequest{" +
				"type=" + type +
				", title='" + title + '\'' +
				", startTime=" + startTime +
				", endTime=" + endTime +
				", location='" + location + '\'' +
				", content='" + content + '\'' +
				", linkTitle='" + linkTitle + '\'' +
				", linkURL='" + linkURL + '\'' +
				", linkDesc='" + linkDesc + '\'' +
				", linkImage='" + linkImage + '\'' +
				", files=" + files +
                ", tempFiles=" + Arrays.toString(tempFiles) +
				'}';
	}

	/**
	 * Both maps are sent as multipart parts: the text fields and the JPEG files.
	 */
	public static interface FeedPostInterface {

		@Multipart
		@POST("/publish/addv26")
		public FeedPostResponse getResponse(@PartMap Map<String, TypedString> params, @PartMap Map<String, TypedFile> files);
	}

	public static class FeedPostResponse extends HttpResponse {

	}
}
