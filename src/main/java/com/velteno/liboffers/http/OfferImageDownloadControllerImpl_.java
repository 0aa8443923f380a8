/*
 * Supplies the Android context to the download controller and moves downloadImageDataForOffer onto
 * a background executor. Each getInstance_ call builds a separate controller with its own queue,
 * and rebind replaces the context afterwards.
 */
package com.velteno.liboffers.http;

import android.content.Context;

import org.androidannotations.api.BackgroundExecutor;

public final class OfferImageDownloadControllerImpl_ extends OfferImageDownloadControllerImpl {

  private Context context;

  private OfferImageDownloadControllerImpl_(Context context) {
    this.context = context;
    this.bindRootContext();
  }

  public static OfferImageDownloadControllerImpl_ getInstance_(Context context) {
    return new OfferImageDownloadControllerImpl_(context);
  }

  private void bindRootContext() {
    appContext = context;
  }

  public void rebind(Context context) {
    this.context = context;
    this.bindRootContext();
  }

  @Override
  public void downloadImageDataForOffer(final ImageDownloadResourceDetails imageDownloadResourceDetails) {
    BackgroundExecutor.execute(
      new BackgroundExecutor.Task("", 0, "") {
        @Override
        public void execute() {
          try {
            OfferImageDownloadControllerImpl_.super.downloadImageDataForOffer(imageDownloadResourceDetails);
          } catch (Throwable e) {
            // Anything escaping the download is handed to the process-wide default uncaught
            // exception handler.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
          }
        }
      }
    );
  }

}
