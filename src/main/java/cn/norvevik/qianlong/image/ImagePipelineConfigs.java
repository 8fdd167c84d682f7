package cn.norvevik.qianlong.image;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.facebook.cache.disk.DiskCacheConfig;
import com.facebook.common.internal.Supplier;
import com.facebook.imagepipeline.cache.MemoryCacheParams;
import com.facebook.imagepipeline.core.ImagePipelineConfig;

import java.io.File;

public class ImagePipelineConfigs {

	/**
	 * 300 MB, which is 300 * 1024 * 1024 = 314572800 bytes.
	 */
	public static final int MAX_DISK_CACHE_SIZE = 314572800;

	/**
	 * The heap limit is read once at class load. A third of it caps both the cache and its
	 * eviction queue, so a 192 MB heap gives 64 MB.
	 */
	private final static int maxMemoryBytes = (int) Runtime.getRuntime().maxMemory();
	public final static int MEMORY_CACHE_SIZE = maxMemoryBytes / 3;

	private final static String CACHE_DIR_NAME = "imagepipeline_cache";

	private static ImagePipelineConfig config = null;

	/**
	 * Built on the first call and reused afterwards. Contexts passed on later calls are ignored.
	 */
	public static ImagePipelineConfig getConfig(Context context) {
		if (config == null) {
			final ImagePipelineConfig.Builder builder = ImagePipelineConfig.newBuilder(context);
			configureBuilder(builder, context);
			config = builder.build();
		}

		return config;
	}

	private static void configureBuilder(ImagePipelineConfig.Builder builder, Context context) {
		final MemoryCacheParams memoryCacheParams = new MemoryCacheParams(
			MEMORY_CACHE_SIZE,        // Max total size of elements in the cache
			Integer.MAX_VALUE,    // Max entries in the cache
			MEMORY_CACHE_SIZE,     // Max total size of elements in eviction queue
			Integer.MAX_VALUE,    // Max length of eviction queue
			Integer.MAX_VALUE);   // Max cache entry size

		// The supplier always returns the same instance, so the memory limits never change at
		// runtime.
		builder.setBitmapMemoryCacheParamsSupplier(new Supplier<MemoryCacheParams>() {
			@Override
			public MemoryCacheParams get() {
				return memoryCacheParams;
			}
		}).setMainDiskCacheConfig(DiskCacheConfig.newBuilder(context)
				.setBaseDirectoryPath(getCacheDir(context))
				.setBaseDirectoryName(CACHE_DIR_NAME)
				.setMaxCacheSize(MAX_DISK_CACHE_SIZE)
				.build());
	}
	/**
	 * getExternalCacheDir can return null when external storage is not mounted, and then the
	 * internal cache directory is used as the disk cache base.
	 */
	public static File getCacheDir(Context context) {
		File result;
		if (supportsExternalCache()) {
			result = context.getExternalCacheDir();
		} else {
			String dir = "/Android/data/" + context.getPackageName() + "/cache/";
			String path = Environment.getExternalStorageDirectory().getPath() + dir;
			result = getOrCreateDir(path, "");
		}
		if (result == null) {
			result = context.getCacheDir();
		}
		return result;
	}

	public static boolean supportsExternalCache() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}

	/**
	 * Creates base if it is missing. With dir "" the returned File names base itself.
	 */
	public static File getOrCreateDir(String base, String dir) {
		File baseDir = new File(base);
		if (!baseDir.exists()) {
			baseDir.mkdirs();
		}
		return new File(base, dir);
	}

}
