/*
 * Validates image download requests, holds them in a shared thread-safe queue, and downloads a
 * limited number at a time. queueImageDataToDownloadForOffer adds a request and calls
 * processQueue. processQueue claims entries from the head of the queue through each entry's
 * processing flag and hands them to downloadImageDataForOffer. That method fetches the bytes in up
 * to two attempts and posts success or failure to the weakly held handler on the main looper. It
 * then removes the request and calls processQueue again, so the next waiting entry starts.
 */
package com.velteno.liboffers.http;

import android.content.Context;
import android.os.Handler;

import com.velteno.libterms.http.utils.HTTPUtils;
import com.velteno.liboffers.utils.OffersLog;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean
public class OfferImageDownloadControllerImpl implements OfferImageDownloadController
{
	/**
	 * 24 hours (86,400,000 ms). It is passed to HTTPUtils as the fallback, and it is returned
	 * directly when reading the header throws.
	 */
	public static final Long DEFAULT_OFFER_IMAGE_CACHE_EXPIRATION_TIME_MILLIS = TimeUnit.HOURS.toMillis(24);
	
	private static final String TAG = "Offers";
	
	/**
	 * An entry stays here from the moment it is queued until its download finishes, so running
	 * downloads still occupy the head of the queue.
	 */
	private final Queue<ImageDownloadResourceDetails> downloadQueue = new ConcurrentLinkedQueue<ImageDownloadResourceDetails>();
	/**
	 * Starts with no referent, so results are only logged until setResultHandler is called; a
	 * handler that has been collected also gets nothing.
	 */
	private WeakReference<OfferImageDataClientResultHandler> resultHandler = new WeakReference<OfferImageDataClientResultHandler>(null);
	/**
	 * Caps how many head entries processQueue inspects per pass; with zero or a negative value
	 * nothing ever starts.
	 */
	private int maxConcurrentDownloads = 1;
	
	@RootContext
	Context appContext;
	
	private final class ImageData 
	{
		private final Long cacheExpiryTime;
		private final byte[] imageBytes;

		public ImageData(final byte[] imageBytes, final Long cacheExpiryTime)
		{
			this.cacheExpiryTime = cacheExpiryTime;
			this.imageBytes = imageBytes;
		}
	}
	
	@Override
	public void queueImageDataToDownloadForOffer(ImageDownloadResourceDetails imageDownloadResourceDetails)
	{
		// All four checks run before the add, so an invalid request throws
		// IllegalArgumentException and never enters the queue.
		if(imageDownloadResourceDetails == null)
		{
			throw new IllegalArgumentException("Invalid image download object");
		}
		if(imageDownloadResourceDetails.getOfferId() == null)
		{
			throw new IllegalArgumentException("Invalid offer id for image download object");
		}
		if(imageDownloadResourceDetails.getImageUrl() == null || imageDownloadResourceDetails.getImageUrl().isEmpty())
		{
			throw new IllegalArgumentException("Invalid image url for image download object");
		}
		if(imageDownloadResourceDetails.getImageName() == null || imageDownloadResourceDetails.getImageName().isEmpty())
		{
			throw new IllegalArgumentException("Invalid image name for image download object");
		}
		
		OffersLog.d(TAG, "Queueing image download for offer: " + imageDownloadResourceDetails.getOfferId());
		OffersLog.d(TAG, "Image url: " + imageDownloadResourceDetails.getImageUrl());
		this.downloadQueue.add(imageDownloadResourceDetails);
		processQueue();
	}
	
	@Override
	public void setResultHandler(OfferImageDataClientResultHandler resultHandler) 
	{
		this.resultHandler = new WeakReference<OfferImageDataClientResultHandler>(resultHandler);
	}

	@Override
	public void setMaxConcurrentDownloads(int maxConcurrentDownloads) 
	{
		this.maxConcurrentDownloads = maxConcurrentDownloads;
	}
	
	/**
	 * Every inspected entry counts against maxConcurrentDownloads, whether it was started now or
	 * is already running. Example with a limit of 2 and a queue of [A running, B, C]: A counts as
	 * 1, B is claimed as 2, and C waits. With the default of 1 only the head is checked, so
	 * downloads run one after another.
	 */
	private void processQueue() 
	{
		
		OffersLog.d(TAG, "Checking for any more images to download...");
		try
		{
			Iterator<ImageDownloadResourceDetails> iterator = this.downloadQueue.iterator();
			int i=0;
			while(iterator.hasNext() &&  i < maxConcurrentDownloads)
			{
				ImageDownloadResourceDetails details = iterator.next();
				// The atomic claim means two passes running at once (one from a new request, one
				// from a finished download) start each entry at most once.
				if(details.getProcessing().compareAndSet(false, true))
				{
					downloadImageDataForOffer(details);
					i++;
				}
				else
				{
					// already being processed.
					i++;
				}
			}
		}
		catch(Throwable t)
		{
			OffersLog.e(TAG, "Exception occurred when trying to determine any other images to download: " + t);
		}
	}
	
	/**
	 * A null result, missing bytes or any thrown error leads to the failure callback. Whatever the
	 * outcome, finally removes the entry and starts the next pass.
	 */
	@Background
	public void downloadImageDataForOffer(ImageDownloadResourceDetails imageDownloadResourceDetails)
	{
		if(imageDownloadResourceDetails == null)
		{
			// This throw comes before the try, so the finally block is skipped here.
			throw new IllegalArgumentException("Null ImageDownloadResourceDetails");
		}
		try
		{
			OffersLog.d(TAG, "Downloading image data for offer with id " + imageDownloadResourceDetails.getOfferId() + " from: " + imageDownloadResourceDetails.getImageUrl());
			final ImageData imageData = fetchImage(imageDownloadResourceDetails.getImageUrl());
			
			if(imageData == null || imageData.imageBytes == null)
			{
				notifyImageDownloadFailed(imageDownloadResourceDetails);
			}
			else
			{
				notifyImageDownloaded(imageDownloadResourceDetails, imageData);
			}
			
		}
		catch(Throwable t)
		{
			OffersLog.d(TAG, "Exception thrown when trying to download images" + t);
			notifyImageDownloadFailed(imageDownloadResourceDetails);
		}
		finally
		{
			// Remove from download queue
			this.downloadQueue.remove(imageDownloadResourceDetails);
			
			// trigger another download (the current one is complete)
			processQueue();
			
		}
	}
	
	/**
	 * At most two attempts. i is 1 before the first attempt; ++i gives 2, which is below 3, so a
	 * retry runs; the next ++i gives 3 and ends the loop. A null return therefore means both
	 * attempts failed.
	 */
	private ImageData fetchImage(String imageUrl)
	{
		if(imageUrl == null || imageUrl.isEmpty())
		{
			throw new IllegalArgumentException("No image name (url) supplied");
		}
		
		int i=1;
		ImageData imageData = null;
		do
		{
			try
			{
				imageData = downloadImageBytes(imageUrl);
			}
			catch(Throwable t)
			{
				OffersLog.e(TAG, "Error downloading image data (attempt " + (i+1) + ") from: " + imageUrl + " " + t);
			}
		}
		while(++i < 3 && (imageData == null || imageData.imageBytes == null));
		return imageData;
	}

	/**
	 * Errors are swallowed here so they cannot reach the catch in downloadImageDataForOffer, which
	 * would then also report a failure for a successful download.
	 */
	private void notifyImageDownloaded(final ImageDownloadResourceDetails imageDownloadResourceDetails, final ImageData imageData) 
	{
		try
		{
			OffersLog.d(TAG, "Image download complete [URL " + imageDownloadResourceDetails.getImageUrl() + "]");
			
			final OfferImageDataClientResultHandler handler = resultHandler.get();
			if(handler != null)
			{
				OffersLog.d(TAG, "Informing handler of image download finished");
				Runnable r = new Runnable()
				{
					public void run()
					{
						handler.imageDownloaded(imageDownloadResourceDetails.getOfferId(), imageData.imageBytes, imageDownloadResourceDetails.getImageUrl(), imageDownloadResourceDetails.getImageName(), imageData.cacheExpiryTime);
					}
				};
				
				Handler mainHandler = new Handler(appContext.getMainLooper());
				mainHandler.post(r);
			}
			else
			{
				OffersLog.d(TAG, "Handler not available after image download completion");
			}
		}
		catch(Throwable t)
		{
			OffersLog.e(TAG, "Error occurred whilst calling imageDownloaded: " + t);
		}
	}
	
	private void notifyImageDownloadFailed(final ImageDownloadResourceDetails imageDownloadResourceDetails) 
	{
		try
		{
			OffersLog.d(TAG, "Image download complete [URL " + imageDownloadResourceDetails.getImageUrl() + "]");
			final OfferImageDataClientResultHandler handler = resultHandler.get();
			if(handler != null)
			{
				OffersLog.d(TAG, "Informing handler of image download finished");
				Runnable r = new Runnable()
				{
					public void run()
					{
						handler.imageDownloadFailed(imageDownloadResourceDetails.getOfferId(), imageDownloadResourceDetails.getImageUrl(), imageDownloadResourceDetails.getImageName());
					}
				};
				
				Handler mainHandler = new Handler(appContext.getMainLooper());
				mainHandler.post(r);
			}
			else
			{
				OffersLog.d(TAG, "Handler not available after image download completion");
			}
		}
		catch(Throwable t)
		{
			OffersLog.e(TAG, "Error occurred whilst calling imageDownloaded: " + t);
		}
	}
	
	/**
	 * Returns null when reading the stream fails. A malformed URL becomes
	 * IllegalArgumentException, and IOExceptions from openConnection propagate; fetchImage catches
	 * both.
	 */
	private ImageData downloadImageBytes(String imageUrl) throws IOException 
	{
		DataInputStream dataStream = null;
		byte[] byteArray = null;
		URL url = null;
		try
		{
			url = new URL(imageUrl);
		}
		catch(MalformedURLException m)
		{
			throw new IllegalArgumentException("Invalid URL in offer data: " + imageUrl, m);
		}
		URLConnection urlCon = url.openConnection();

		// Get content length
		int length = urlCon.getContentLength();
		// Read from the headers before the body is opened.
		Long cacheExpiryTime = getCacheExpiryTime(urlCon);
		
		try
		{
			// read the entire array in
			dataStream = new DataInputStream(urlCon.getInputStream());

			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			int total = 0;
			int read;
			// With a known length, each read asks for at most the bytes still missing, e.g. 4096,
			// 4096, then 1808 for a length of 10000. With -1 (unknown length) it reads until end
			// of stream.
			while((length < 0 || total < length)
					&& (read = dataStream.read(chunk, 0, length < 0 ? chunk.length : Math.min(chunk.length, length - total))) != -1)
			{
				buffer.write(chunk, 0, read);
				total += read;
			}
			// A body cut short, e.g. 9000 of 10000 bytes, throws EOFException; the catch below
			// logs it and the method returns null.
			if(length >= 0 && total < length)
			{
				throw new EOFException();
			}
			byteArray = buffer.toByteArray();
			return new ImageData(byteArray, cacheExpiryTime);
		}
		catch (IOException e) 
		{
			OffersLog.e(TAG, "Error reading stream: " + e);
		} 
		finally 
		{
			if (dataStream != null) 
			{
				try {
					dataStream.close();
				} 
				catch(Throwable t) 
				{
					OffersLog.e(TAG, "Failed to close data input stream: " + t);
				}
			}
		}
		return null;
	}
	
	Long getCacheExpiryTime(URLConnection connection) 
	{
		try
		{
			final String cacheControlHeader = connection.getHeaderField("Cache-Control");
			return HTTPUtils.extractCacheExpiryTimeFromCacheControlHeader(cacheControlHeader, DEFAULT_OFFER_IMAGE_CACHE_EXPIRATION_TIME_MILLIS);
		}
		catch(Throwable t)
		{
			OffersLog.w(TAG, "Failed to obtain cache expiry time from cache-control header: " + t);
		}
		return DEFAULT_OFFER_IMAGE_CACHE_EXPIRATION_TIME_MILLIS;
	}
	
}
