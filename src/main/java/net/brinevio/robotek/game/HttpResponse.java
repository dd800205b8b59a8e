package net.brinevio.robotek.game;

import mojo.Element;

/**
 * Represents a server response packet. Provides access to response attributes.
 */
public final class HttpResponse extends Element {

   /**
    * The HTTP status code.
    */
   private int status;

   /** mime type string. */
   private String contentType;
   
   /** Location field string.  */
   private String location;

   /** response body bytes. */
   private byte[] body;

   /**
    * Gets the HTTP status code of the response.
    */
   public final int getStatus()
   {
      // This is 0 until setStatus is called.
      return this.status;
   }

   /**
    * Sets the HTTP status code.
    */
   public final void setStatus(int status)
   {
      this.status = status;
   }

   /**
    * Gets the Content-Type header field.
    */
   public final String getContentType()
   {
      return contentType;
   }

   /**
    * Sets the Content-Type header field.
    */
   public final void setContentType(String value)
   {
      this.contentType = value;
   }

   /**
    * Gets the 'Location' header field.
    */
   public final String getLocation()
   {
      return location;
   }
   
   /**
    * Sets the Location header field.
    */
   public final void setLocation(String value)
   {
      this.location = value;
   }

   /**
    * Gets the raw body data byte array.
    */
   public final byte[] getBody()
   {
      return body;
   }
   
   /**
    * Sets the body data.
    */
   public final void setBody(byte[] value)
   {
      // The array is stored by reference, so later changes by the caller show up in getBody() and
      // getBodyText().
      this.body = value;
   }

   /**
    * Gets the response body as text.
    *
    * @return the decoded body text, or an empty string when there is no body.
    */
   public final String getBodyText()
   {
      // A null body yields an empty string rather than null, so callers need no null check here.
      return body == null ? "" : AuthDialogListener.decodeUtf8(body, 0, body.length);
   }
}
