package net.brinevio.robotek.game;

import mojo.GameActivity;
import mojo.Sprite;

/**
 * Loads images from external servers and caches them by URL.
 */
public final class ResourceCache extends TransactionListener {

   /** unique instance, see {@link #getInstance()}. */
   private static ResourceCache instance;

   /** external resources cache, maps URL string to a single image instance. */
   private ObjectMap cache = new ObjectMap(16);

   /**
    * Gets the shared instance, creating it on first use.
    */
   public static ResourceCache getInstance()
   {
      if (instance == null)
      {
         instance = new ResourceCache();
      }
      return instance;
   }

   /**
    * Gets the cached image instance. Returns null when no cached image is available.
    */
   public Sprite get(String url)
   {
      return (Sprite) cache.get(url);
   }

   /**
    * Loads the image from the given URL. Event 2 is dispatched at once when the image is already
    * cached; otherwise a transaction is started.
    *
    * @param url
    *           an image URL.
    */
   public void load(String url)
   {
      // A cached URL dispatches event 2 synchronously, before load returns.
      if(cache.get(url) != null)
      {
         // This resource has been already loaded.
         dispatch(2, url);
      }
      else
      {
         // With null keys and length 0, the request URL stays exactly url, so it matches the cache
         // key used in onComplete. A second load before completion starts another transaction.
         HttpTransaction t = GameActivity.createTransaction(HttpRequest.buildGetRequest(url, null, 0), new HttpResponse());
         t.addListener(this);
         t.execute();
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void onError(HttpTransaction result)
   {
      // Transaction events 1 and 2 only report event 1 with the URL; nothing is decoded or cached
      // here.
      dispatch(1, result.getRequest().getUrl());
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void onComplete(HttpTransaction result)
   {
      // This runs for transaction event 3, and it is the only place images are decoded and cached.
      Sprite image;
      String url = result.getRequest().getUrl();
      
      // Decode the response body; event 2 on success, event 1 otherwise.
      int event = 1;
      byte[] data = result.getResponse().getBody();
      if(data != null && (image = GameActivity.decodeImage(data, 0, data.length)) != null)
      {
         // The key is the request URL, which equals the url given to load().
         cache.put(url, image);
         event = 2;
      }
      
      // Notify others about the result.
      dispatch(event, url);
   }
}
