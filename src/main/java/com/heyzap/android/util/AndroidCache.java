/*
 * Two-level byte-array cache keyed by string. The memory tier is an LRU sized in stored bytes with
 * values behind soft references. The disk tier is a directory under the app cache dir with one
 * file per key. get checks memory first and copies disk hits back into memory; put writes memory
 * at once and disk on a single background thread. Each tier must be enabled before use, and
 * enabling disk also prunes old or excess files.
 */
package com.heyzap.android.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.StatFs;
import android.support.v4.util.LruCache;
import android.util.Base64;
import android.util.Pair;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A Caching mechanism if you want you want to cache media to disk and/or memory.
 *
 */
public class AndroidCache {
	private static final int MIN_FREE_MB = 30;
	private static final String DISK_CACHE_PATH = "/web_image_cache/";

    /**
     * Static, so all instances share it. getFreeMB refreshes it on first use and on roughly one
     * call in ten.
     */
    public static Integer freeMB = null;
	Context appContext;
	private boolean diskCacheEnabled = false;
	private boolean memoryCacheEnabled = false;
	private String diskCachePath;
	private String diskCacheRoot;
	private ExecutorService writeThread;
	private LruCache<String, Pair<Integer, SoftReference<byte[]>>> memoryCache;

	private int expirationInMinutes = 60 * 24 * 7; // 1 week
	private int maxSizeMB = 20;

	/**
	 * Create a cache for app
	 */
	public AndroidCache(Context context) {
		appContext = context.getApplicationContext();
        diskCacheRoot = appContext.getCacheDir().getAbsolutePath();
		writeThread = Executors.newSingleThreadExecutor();
	}

	protected void setExpirationInMinutes(int expiration) {
		this.expirationInMinutes = expiration;
	}

	protected void enableMemoryCache(float percentMemory) {
		ActivityManager manager = (ActivityManager)appContext.getSystemService(Context.ACTIVITY_SERVICE);
		int memClass = manager.getMemoryClass();
		// Capacity is in bytes: memory class 32 with percentMemory 0.125 gives 4194304. sizeOf
		// charges each entry its array length.
		memoryCache = new LruCache<String,Pair<Integer, SoftReference<byte[]>>>((int)(1024 * 1024 * memClass * percentMemory)) {
			@Override
	        protected int sizeOf(String key, Pair<Integer, SoftReference<byte[]>> pair) {
	            // The size is fixed at insert time, so an entry whose soft reference was cleared
	            // still counts until evicted. getFromMemory returns null for it, and get then
	            // falls back to disk.
	            return pair.first;
	        }
		};

		memoryCacheEnabled = true;
	}

	protected void enableDiskCache(String dir) {
		// With dir "images" this yields <cacheDir>/images/. The directory is created and pruned,
		// then diskCacheEnabled is set by whether it exists.
		diskCachePath = String.format("%s/%s/", diskCacheRoot, dir, "/");

		File outFile = new File(diskCachePath);
		outFile.mkdirs();
		sanitizeDiskCache();

		diskCacheEnabled = outFile.exists();
	}

	public byte[] get(String key) {
		byte[] val = (byte[]) null;

		if (memoryCacheEnabled) {
			val = getFromMemory(key);
		}

		if (val == null) {
			val = getFromDisk(key);

			if (val != null) {
				cacheToMemory(key, val);
			}
		}

		return val;
	}

	public void put(String key, byte[] val) {
		if (memoryCacheEnabled) {
			cacheToMemory(key, val);
		}

		if (diskCacheEnabled) {
			cacheToDisk(key, val);
		}
	}

	public void remove(String key) {
		if (key != null) {
			if (memoryCache != null) {
				memoryCache.remove(key);
			}

			File f = new File(getFilePath(key));
			if (f.exists() && f.isFile()) {
				f.delete();
			}
		}
	}

	public void clear() {
		if (memoryCache != null) {
			memoryCache.evictAll();
		}

		if (diskCachePath == null) {
			return;
		}

		File cachedFileDir = new File(diskCachePath);
		if (cachedFileDir.exists() && cachedFileDir.isDirectory()) {
			File[] cachedFiles = cachedFileDir.listFiles();
			if (cachedFiles != null) {
				for(File f : cachedFiles) {
					if (f.exists() && f.isFile()) {
						f.delete();
					}
				}
			}
		}
	}

	protected void cacheToMemory(String key, byte[] val) {
		if (this.memoryCacheEnabled && val != null) {
			memoryCache.put(key, new Pair<Integer, SoftReference<byte[]>>(val.length, new SoftReference<byte[]>(val)));
		}
	}

	protected void cacheToDisk(final String key, final byte[] val) {
		writeThread.execute(new Runnable() {
			@Override
			public void run() {
				// This is checked when the task runs, not when it is queued. The 30 MB fallback
				// from getFreeMB fails this strict comparison, so writes are skipped whenever free
				// space cannot be read.
				if (diskCacheEnabled && getFreeMB() > MIN_FREE_MB) {
					BufferedOutputStream ostream = null;
					try {
						ostream = new BufferedOutputStream(new FileOutputStream(new File(getFilePath(key))), 2048);
						ostream.write(val);
					} catch (FileNotFoundException e) {
					} catch (IOException e) {
					} finally {
						if (ostream !=null) {
							try {
								ostream.flush();
								ostream.close();
							} catch (IOException e) {
							}
						}					
					}
				}				
			}
		});
	}

	protected int getFreeMB() {
		int mb = MIN_FREE_MB;

		try {
            if (freeMB == null || Math.random() < 0.1) {
			    StatFs stats = new StatFs(diskCachePath);
			    // Widening to long before multiplying keeps large volumes from overflowing int.
			    // For example, 100000 blocks of 4096 bytes is 409600000 bytes, or 390 MB.
			    freeMB = (int) (((long) stats.getAvailableBlocks() * stats.getBlockSize()) / (1024 * 1024));
            }
            mb = freeMB;
		} catch (IllegalArgumentException e) {
			// StatFs can throw IllegalArgumentException when the path is not mounted.
		}

		return mb;
	}

	protected byte[] getFromMemory(String key) {
		byte[] bytes = null;
		if (memoryCacheEnabled) {
			bytes = (byte[]) null;
			Pair<Integer, SoftReference<byte[]>> pair = memoryCache.get(key);
			if (pair != null) {
				SoftReference<byte[]> ref = pair.second;
				if (ref != null) {
					bytes = ref.get();
				}
			}
		}

		return bytes;
	}

	protected byte[] getFromDisk(String key) {
		byte[] val = null;

		if (diskCacheEnabled) {
			val = (byte[]) null;

			try {
				File file = new File(getFilePath(key));

				if (file.exists()) {
					InputStream is = new FileInputStream(file);
					val = new byte[is.available()];
					is.read(val);
					// Touching the file on each read makes sanitizeDiskCache's age check count
					// from the last access, not from the write.
					file.setLastModified(System.currentTimeMillis());
					is.close();
				}
			} catch (IOException e) {
			}
		}

		return val;
	}

	protected String getFilePath(String key) {
		if (key != null) {
			try {
				// The file name is the Base64 of the key's MD5 digest. The characters '.', ':',
				// '/', ',', '%', '?', '&' and '=' become '+', and runs of '+' collapse, so the
				// name holds no '/' and stays inside diskCachePath.
				return diskCachePath + (new String(Base64.encodeToString(MessageDigest.getInstance("MD5").digest(key.getBytes()), 0)).replaceAll("[.:/,%?&=]", "+").replaceAll("[+]+", "+"));
			} catch (NoSuchAlgorithmException e) {
				throw new RuntimeException(e);
			}
		} else {
			throw new RuntimeException("Null url passed in");
		}
	}

	private void sanitizeDiskCache() {
		// Low space, including the 30 MB fallback value, empties both tiers rather than pruning
		// old files.
		if (getFreeMB() <= MIN_FREE_MB) {
			clear();
		} else {
			File cachedFileDir = new File(diskCachePath);
			File[] cachedFiles = cachedFileDir.listFiles();

			if (cachedFiles != null) {
				long totalSize = 0;
				for(File f : cachedFiles) {
					long lastModified = f.lastModified();
					long now = System.currentTimeMillis();
					long ageInMinutes = (now - lastModified) / (1000 * 60);

					// Files are visited in listFiles order, and the total is checked before each
					// file is added, so one file can push the kept size past the limit. With 15,
					// 10 and 5 MB files in that order, the first two are kept (25 MB) and the
					// third is deleted.
					if (totalSize > (maxSizeMB * 1024 * 1024) || ageInMinutes >= expirationInMinutes) {
						f.delete();
					} else {
						totalSize += f.length();
					}
				}
			}
		}
	}
}
