package net.brinevio.robotek.game;

import mojo.EventSource;

/**
 * A single internet transaction.
 */
public abstract class HttpTransaction extends EventSource {
   
   /**
    * Transaction state.
    */
   private int state;

   /**
    * A server request object.
    */
   protected HttpRequest request;
   
   /**
    * A server response object.
    */
   protected HttpResponse response;

   /**
    * Creates a new single transaction associated with given request/response.
    *
    * @param request
    *           an HTTP request object.
    * @param response
    *           an HTTP response object.
    */
   public HttpTransaction(HttpRequest request, HttpResponse response)
   {
      // Both objects are stored as given, without copying and without null checks.
      this.request = request;
      this.response = response;
   }

   /**
    * Gets the transaction state.
    *
    * @return the current state.
    */
   public final int getState()
   {
      // This is 0 until setState is called; the meaning of other values is left to callers.
      return this.state;
   }

   /**
    * Sets the transaction state.
    */
   public final void setState(int value)
   {
      this.state = value;
   }

   /**
    * Gets related request object.
    */
   public final HttpRequest getRequest()
   {
      return this.request;
   }

   /**
    * Gets related response object.
    */
   public final HttpResponse getResponse()
   {
      return this.response;
   }

   /**
    * Executes the transaction.
    */
   public abstract void execute();
}
