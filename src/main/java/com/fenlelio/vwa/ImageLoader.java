package com.fenlelio.vwa;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.fenlelio.vwa.util.Utils;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Loads list images on one background thread, photoLoaderThread. A bitmap is set only while the
 * view's tag still holds the URL it was loaded for, so a recycled row never shows another row's
 * image. stopThread ends the thread.
 */
public class ImageLoader {

	public Thread photoLoaderThread;
	private final LinkedBlockingQueue<PhotoToLoad> photosQueue = new LinkedBlockingQueue<PhotoToLoad>();

	public ImageLoader(Context context) {
		photoLoaderThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (!Thread.currentThread().isInterrupted()) {
						final PhotoToLoad photo = photosQueue.take();
						if (!photo.isWanted()) {
							continue;
						}
						final Bitmap bmp = Utils.getImage(photo.url);
						if (bmp != null) {
							photo.activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (photo.isWanted()) {
										photo.imageView.setImageBitmap(bmp);
									}
								}
							});
						}
					}
				} catch (InterruptedException e) {
					// stopThread was called
				}
			}
		}, "photoLoader");
		photoLoaderThread.setDaemon(true);
		photoLoaderThread.start();
	}

	public void DisplayImage(String url, Activity activity, ImageView imageView) {
		photosQueue.add(new PhotoToLoad(url, activity, imageView));
	}

	public void stopThread() {
		photoLoaderThread.interrupt();
		photosQueue.clear();
	}

	private static class PhotoToLoad {
		final String url;
		final Activity activity;
		final ImageView imageView;

		PhotoToLoad(String url, Activity activity, ImageView imageView) {
			this.url = url;
			this.activity = activity;
			this.imageView = imageView;
		}

		boolean isWanted() {
			return url.equals(imageView.getTag());
		}
	}
}
